/*
 * Shows the companion library's passcode screen, reporting each lifecycle step to Analytics and,
 * on tablets, choosing and sizing its own dialog layouts. In onCreate it registers a finish
 * listener with a new AppEventNotifier; when the app-wide finish event arrives, the listener
 * closes the screen with no transition animation. The listener is unregistered either in onPause
 * when the activity is finishing or in onDestroy, whichever runs first. Dialog width comes from
 * getDialogWidthDp, converted to pixels with the density and scale that AuthManager reports.
 */
package com.alvilia.psxandroid.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ralverio.companionutil.AuthManager;
import com.ralverio.companionutil.CompanionUtilAdjustProgressHorizontalView;
import com.ralverio.companionutil.CompanionUtilPassCodeActivity;
import com.alvilia.psxandroid.AppEventNotifier;
import com.alvilia.psxandroid.AppFinishListener;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.analytics.Analytics.ScreenId;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

public class PassCodeActivity extends CompanionUtilPassCodeActivity {
    private static final String TAG = PassCodeActivity.class.getSimpleName();
    private AppEventNotifier appStateMonitor;
    private final AppFinishListener finishListener = new AppFinishListener() {
        @Override
        public void onAppFinishEventNotify() {
            // Skips the event when the activity is already finishing, so repeated notifications do
            // not call finish again; the two zero arguments turn off the exit animation.
            if (!isFinishing()) {
                Logger.debug(TAG, "onAppFinishEventNotify");
                finish();
                overridePendingTransition(0, 0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The screen is tracked only on first creation, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            Analytics.INSTANCE.trackScreen(ScreenId.ORBIS_CONNECT_PASS);
        }

        // setTheme has to run before super.onCreate builds the views; phones get the no-title
        // theme, while tablets keep the theme the activity already has.
        if (!DeviceUtil.isTablet(getApplicationContext())) {
            setTheme(R.style.NoTitleBarTheme);
        }

        super.onCreate(savedInstanceState);
        startAppStateMonitor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.INSTANCE.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.INSTANCE.onActivityPaused(this);
        // The listener stays registered across ordinary pauses and is removed when the activity
        // ends or is destroyed.
        if (isFinishing()) {
            stopAppStateMonitor();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.INSTANCE.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.INSTANCE.onActivityStopped(this);
    }

    @Override
    public void onDestroy() {
        // stopAppStateMonitor checks for null, so this call does nothing when onPause already
        // unregistered the listener.
        stopAppStateMonitor();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Analytics.INSTANCE.onActivityConfigurationChanged(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.warn(TAG, "onLowMemory");
    }

    @Override
    protected void showLayout(int mode) {
        float x = AuthManager.getInstance().getDensity();
        float y = AuthManager.getInstance().getScale();

        if (DeviceUtil.isTablet(getApplicationContext())) {
            // Mode 0 shows the input layout and mode 1 the processing layout. Every other mode,
            // and every mode on phones, goes to the base class.
            if (mode == 0) {
                int dialogWidthDp = getDialogWidthDp();
                // The small layout is used when the base class sets smallLayout or the width falls
                // below 400dp. For example, a 420dp-wide multi-window screen gives 420 - 56 =
                // 364dp, so the small layout is picked.
                if ((smallLayout) || (dialogWidthDp < 400)) {
                    setContentView(R.layout.layout_activity_passcode_input_small_dialog);
                } else {
                    setContentView(R.layout.layout_activity_passcode_input_dialog);
                }
                // Converts dp to pixels with density times scale, e.g. 550 * 2.0 * 1.0 = 1100 px;
                // the height wraps the content.
                getWindow().setLayout((int) (getDialogWidthDp() * x * y),
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Coming back from the processing layout, hide and drop the progress view that
                // mode 1 looked up.
                if (progressView != null) {
                    progressView.hide();
                    progressView = null;
                }
            } else if (mode == 1) {
                setContentView(R.layout.layout_activity_login_processing_dialog);
                getWindow().setLayout((int) (getDialogWidthDp() * x * y),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Kept in the field so a later switch to mode 0 can hide it.
                progressView = (CompanionUtilAdjustProgressHorizontalView) findViewById(
                        R.id.com_ralverio_companionutil_id_login_processing_loading_image);

            } else {
                super.showLayout(mode);
            }
        } else {
            super.showLayout(mode);
        }
    }

    private int getDialogWidthDp() {
        // Outside multi-window mode the width is always 550dp, whatever the screen size.
        final int WIDTH_DP = 550;
        int width = WIDTH_DP;

        // Keep a 56dp margin when the screen is narrower than the dialog
        if (DeviceUtil.isInMultiWindowMode(this)) {
            Configuration config = getResources().getConfiguration();
            // Example: with screenWidthDp 500, 550 > 444, so the width becomes 444dp. A screen of
            // 606dp or wider keeps 550.
            if (WIDTH_DP > (config.screenWidthDp - 56)) {
                width = config.screenWidthDp - 56;
            }
        }

        Logger.debug(TAG, "getDialogWidthDp : " + width);

        return width;
    }

    private void startAppStateMonitor() {
        // Called once from onCreate; stopAppStateMonitor clears the field so the listener is
        // unregistered only once.
        appStateMonitor = new AppEventNotifier();
        appStateMonitor.register(getApplicationContext(), finishListener);
    }

    private void stopAppStateMonitor() {
        if (appStateMonitor != null) {
            appStateMonitor.unregister(getApplicationContext());
            appStateMonitor = null;
        }
    }
}
