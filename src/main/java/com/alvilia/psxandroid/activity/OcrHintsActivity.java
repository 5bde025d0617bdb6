/*
 * Shows the scanning hints screen, full screen without a title bar on phones and as a sized dialog
 * layout on tablets, and closes on its cancel button.
 */
package com.alvilia.psxandroid.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralverio.companionutil.AuthManager;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.analytics.Analytics.ScreenId;
import com.alvilia.psxandroid.util.DeviceUtil;

public class OcrHintsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // On phones the theme is set before super.onCreate so it takes effect for the window.
        if (!DeviceUtil.isTablet(getApplicationContext())) {
            setTheme(android.R.style.Theme_NoTitleBar);
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Analytics.INSTANCE.trackScreen(ScreenId.PEOPLE_SCAN_HELP);
        }
        initActivity();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_activity_ocr_hints);
        if (DeviceUtil.isTablet(getApplicationContext())) {
            setTheme(android.R.style.Theme_NoTitleBar);
            float ratio = AuthManager.getInstance().getScale();
            float dpi = AuthManager.getInstance().getDensity();
            setContentView(R.layout.layout_activity_ocr_hints_dialog);

            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            // Tablet dialog is 550 units wide and the display height less 176 units high; e.g.
            // ratio 1, density 2 and a 1600 px display give 1100 x 1248.
            int dialogHeight = point.y - (int) (176 * ratio * dpi);
            getWindow().setLayout((int) (550 * ratio * dpi), dialogHeight);

        }

    }

    /**
     * Finishing returns to OcrActivity, whose onActivityResult relaunches the scan screen for
     * request 100.
     */
    public void onButtonCancelClick(View view) {
        finish();
    }

}
