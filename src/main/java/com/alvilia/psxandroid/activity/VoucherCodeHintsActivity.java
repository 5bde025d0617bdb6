/*
 * Shows a hints layout and closes itself when its cancel button is pressed or the activity is
 * paused. On phones it runs as a full-screen window with no title bar. On tablets it swaps in a
 * dialog layout and sizes its own window from the screen height and the AuthManager scale and
 * density.
 */
package com.alvilia.psxandroid.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ralverio.companionutil.AuthManager;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.DeviceUtil;

public class VoucherCodeHintsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){

        // Hide Title Bar unless shown as a dialog
        if (!DeviceUtil.isTablet(getApplicationContext())) {
            // The theme has to be set before super.onCreate so it applies to the window. Tablets
            // keep the default theme.
            setTheme(R.style.NoTitleBarTheme);
        }
        super.onCreate(savedInstanceState);

        // A non-null saved state means the activity was recreated, for example after a rotation,
        // so the screen is tracked only on its first creation.
        if (savedInstanceState == null) {
            Analytics.INSTANCE.trackScreen(Analytics.ScreenId.PEOPLE_SCAN_HELP);
        }

        // set layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initActivity();
        // On tablets this layout is replaced right away by the dialog layout below.
        this.setContentView(R.layout.layout_activity_voucher_code_hints);

        if(DeviceUtil.isTablet(getApplicationContext())) {
            // Shown as a dialog
            float samsungModuleScale = AuthManager.getInstance().getScale();
            float logicalDensity = AuthManager.getInstance().getDensity();

            // Set Layout
            this.setContentView(R.layout.layout_activity_voucher_code_hints_dialog);

            // Set Activity Size
            Point size = DeviceUtil.getScreenSize(this);
            // The margin is 176 units times scale times density. For example, with scale 1.0,
            // density 2.0 and a screen height of 1600, the height is 1600 - 352 = 1248 px.
            int height = size.y - (int) (samsungModuleScale * 176 * logicalDensity);

            // With scale 1.0 and density 2.0 the width is 1100 px, whatever the screen width.
            int width = (int) (samsungModuleScale * 550 * logicalDensity);

            this.getWindow().setLayout(width, height);
        }
    }

    // Cancel button
    public void onButtonCancelClick(View view){
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means the screen never survives being left, for example when
        // the user moves to another app.
        finish();
    }
}
