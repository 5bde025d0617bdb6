/*
 * Shows a hints screen for the sign-in code, full-screen without a title bar on phones and as a
 * fixed-size dialog window on tablets, and closes itself as soon as it is paused.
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
import com.alvilia.psxandroid.analytics.Analytics.ScreenId;
import com.alvilia.psxandroid.util.DeviceUtil;

public class SigninCodeHintsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceStage) {
        // The theme is applied before super.onCreate so it is in place when the window is set up;
        // tablets keep their default theme.
        if (!DeviceUtil.isTablet(getApplicationContext())) {
            setTheme(R.style.NoTitleBarTheme);
        }
        super.onCreate(savedInstanceStage);
        // A null bundle means first creation, so the screen view is tracked once and not again
        // when the activity is recreated.
        if (savedInstanceStage == null) {
            Analytics.INSTANCE.trackScreen(ScreenId.SCAN_GUEST_LOGIN_CODE_HINT);
        }
        // The no-title feature has to be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initActivity();
        setContentView(R.layout.layout_activity_signin_code_hints);

        // Tablets replace the phone layout with the dialog layout and size the window from scale
        // times density; with scale 1.5 and density 2.0 the window is 1650 wide and 528 shorter
        // than the screen.
        if (DeviceUtil.isTablet(getApplicationContext())) {
            final float scaleX = AuthManager.getInstance().getScale();
            final float scaleY = AuthManager.getInstance().getDensity();
            setContentView(R.layout.layout_activity_signin_code_hints_dialog);
            final Point point = DeviceUtil.getScreenSize(this);
            // Calculate the size of the bounding box for Dialog
            final int heightDialog = point.y - (int) (176 * scaleX * scaleY);
            getWindow().setLayout((int) (550 * scaleX * scaleY), heightDialog);
        }
    }

    // handler for the cancel button
    public void onButtonCancelClick(View view) {
        finish();
    }

    /*** UI Life Cycle ***/

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means the hints never stay behind once the screen leaves the
        // foreground.
        finish();
    }
}
