/*
 * Customizes a pin-code activity from the companion library so that on tablets the input screen
 * (state 0) and the processing screen (state 1) open as dialog windows. Their widths come from
 * AuthManager's scale and density. On tablets a soft-key listener may shift the message view up
 * when the keyboard leaves too little room. Analytics gets the screen view and each lifecycle
 * step. An AppEventNotifier registered in onCreate finishes the activity on an app finish event,
 * and the notifier is released when pausing while finishing or on destroy.
 */
package com.alvilia.psxandroid.activity;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralverio.companionutil.AuthManager;
import com.ralverio.companionutil.CompanionUtilAdjustProgressHorizontalView;
import com.ralverio.companionutil.CompanionUtilPinCodeActivity;
import com.ralverio.companionutil.CompanionUtilSoftKeyListenerLinearLayout;
import com.alvilia.psxandroid.AppEventNotifier;
import com.alvilia.psxandroid.AppFinishListener;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.analytics.Analytics;
import com.alvilia.psxandroid.util.DeviceUtil;
import com.alvilia.psxandroid.util.Logger;

/**
 * @see com.ralverio.companionutil.CompanionUtilPinCodeActivity
 */
public class PinCodeActivity extends CompanionUtilPinCodeActivity {
    private static final String TAG = PinCodeActivity.class.getSimpleName();
    /**
     * Last keyboard state the listener acted on; it starts false, so a first "not shown" report is
     * ignored rather than resetting the margin.
     */
    private boolean softKeyShown = false;

    /**
     * Non-null only between registerAppFinishListener and unregisterAppFinishListener, which lets
     * the unregister call run safely from both onPause and onDestroy.
     */
    private AppEventNotifier appEventNotifier;

    /**
     * Attached only on tablets by setupSoftKeyListener, and it acts only while the input layout
     * (state 0) is shown.
     */
    private final CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener softKeyShownListener = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
        @Override
        public void onSoftKeyShown(int softkeyHeight) {
            if (PinCodeActivity.this.currentState == 0) {
                Point windowSize = DeviceUtil.getViewSize(PinCodeActivity.this.getWindow().getDecorView());
                int windowDecorHeight = windowSize.y;

                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int statusBarHeight = DeviceUtil.getStatusBarHeight(PinCodeActivity.this);
                Logger.debug(TAG, "barHeight:" + statusBarHeight + " rectTop" + rect.top);
                // In multi-window mode, a visible frame whose top sits more than 100 px below the
                // status bar makes the listener return without touching the layout or
                // softKeyShown.
                if (DeviceUtil.isInMultiWindowMode(PinCodeActivity.this) && (rect.top - 100) > statusBarHeight) {
                    return;
                }

                float scale = getResources().getDisplayMetrics().density;
                // Converts 44 dp to pixels, for example 88 px at density 2.
                int barHeight = (int)(44.0F * scale);

                // Example: decor height 2000, rect.top 50, softkeyHeight 800 and barHeight 88
                // leave 1062, which is above 120, so shown is true.
                boolean shown = windowDecorHeight - rect.top - softkeyHeight - barHeight > 120;

                View message = findViewById(R.id.com_ralverio_companionutil_id_pincode_message_text_view);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)message.getLayoutParams();

                Logger.debug(TAG, "### onSoftKeyShownListener: " + shown);

                // Only a change in the computed state rewrites the layout params, so repeated
                // reports of the same state are logged and dropped.
                if (shown == PinCodeActivity.this.softKeyShown) {
                    Logger.warn(TAG, "### onSoftKeyShownListener: ignore");
                    return;
                }
                PinCodeActivity.this.softKeyShown = shown;

                if (shown) {
                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.com_ralverio_companionutil_id_pincode_linear_layout);
                    int dialogHeight = linearLayout.getHeight();

                    float authScale = AuthManager.getInstance().getScale();
                    float dpRate = AuthManager.getInstance().getDensity();
                    // Margin in pixels: 66 dp scaled by AuthManager's scale and density, for
                    // example 132 with scale 1 and density 2.
                    int margin = (int) (authScale * 66.0F * dpRate);
                    int dialogTopPadding = rect.bottom - rect.top - margin;
                    // Example: rect.bottom 1200, rect.top 50 and margin 132 give 1018. With a
                    // dialog 1100 high the topMargin becomes -82, which pulls the message up by
                    // the overflow. If the dialog fits, the margin is left as it is.
                    if (dialogTopPadding < dialogHeight) {
                        layoutParams.topMargin = dialogTopPadding - dialogHeight;
                    }
                } else {
                    // Resets the margin once the listener reports the opposite state.
                    layoutParams.topMargin = 0;
                }
                message.setLayoutParams(layoutParams);
            }
        }
    };

    private final AppFinishListener appFinishListener = new AppFinishListener() {
        @Override
        public void onAppFinishEventNotify() {
            // Skips a second finish call if the activity is already finishing; the 0, 0 transition
            // ends it without animation.
            if (!isFinishing()) {
                Logger.debug(TAG, "onAppFinishEventNotify");
                PinCodeActivity.this.finish();
                PinCodeActivity.this.overridePendingTransition(0, 0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracks the screen only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            Analytics.INSTANCE.trackScreen(Analytics.ScreenId.ORBIS_CONNECT_PIN);
        }

        if (!DeviceUtil.isTablet(getApplicationContext())) {
            // The theme has to be set before super.onCreate, which builds the views.
            setTheme(R.style.NoTitleBarTheme);
        }

        super.onCreate(savedInstanceState);

        registerAppFinishListener();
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

        // Releases the notifier as soon as the activity is known to be finishing, before
        // onDestroy.
        if (this.isFinishing()) {
            unregisterAppFinishListener();
        }
    }

    @Override
    protected void onDestroy() {
        // Also when the screen is destroyed without finishing, e.g. to be recreated.
        unregisterAppFinishListener();
        super.onDestroy();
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
    protected void showLayout(int state) {
        if (DeviceUtil.isTablet(getApplicationContext())) {
            float authScale = AuthManager.getInstance().getScale();
            float dpRate = AuthManager.getInstance().getDensity();

            if (state == 0) {
                // The large dialog is used unless the height from handleRetry is below 400.
                // Example: multi-window with screenHeightDp 360 picks the small layout.
                if (handleRetry() >= 400) {
                    setContentView(R.layout.layout_activity_pincode_input_dialog);
                } else {
                    setContentView(R.layout.layout_activity_pincode_input_small_dialog);
                }

                // handleTimeout gives dp, which are scaled to pixels here. Example: 550 × scale 1
                // × density 2 gives 1100 px, with the height wrapping the content.
                int dialogWidthDp = (int) (authScale * handleTimeout() * dpRate);
                getWindow().setLayout(dialogWidthDp, WindowManager.LayoutParams.WRAP_CONTENT);

                // release the progress view of the processing layout
                if (loadingView != null) {
                    // Stops the progress animation and drops the reference to it when switching
                    // from the processing layout back to input.
                    loadingView.stopAnimations();
                    loadingView = null;
                }

            } else if (state == 1) {
                setContentView(R.layout.layout_activity_login_processing_dialog);
                // Keeps the progress view so that a later switch to state 0 can stop its
                // animations.
                loadingView = (CompanionUtilAdjustProgressHorizontalView)
                        findViewById(R.id.com_ralverio_companionutil_id_login_processing_loading_image);

                int dialogWidthDp = (int) (authScale * handleTimeout() * dpRate);
                getWindow().setLayout(dialogWidthDp, LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                // Any other state, and every state on phones, keeps the library's own layout.
                super.showLayout(state);
            }
        } else {
            super.showLayout(state);
        }
    }

    @Override
    protected void setupSoftKeyListener() {
        // The tablet path replaces the library's soft-key handling with softKeyShownListener on
        // the pincode linear layout.
        if (DeviceUtil.isTablet(getApplicationContext())) {
            CompanionUtilSoftKeyListenerLinearLayout linearLayout =
                    (CompanionUtilSoftKeyListenerLinearLayout)findViewById(R.id.com_ralverio_companionutil_id_pincode_linear_layout);
            linearLayout.setListener(softKeyShownListener);
        } else {
            super.setupSoftKeyListener();
        }
    }

    /**
     * get the dialog's width.
     *
     * @return the width of the dialog in dp.
     */
    private int handleTimeout() {
        // note width shouldn't be more than 550dp.
        final int kMaxDayTimeOutWidth = 550;
        // The width starts at 550. In multi-window mode it shrinks to screenWidthDp minus 56
        // whenever that is smaller. Example: screenWidthDp 500 gives 444, and 700 keeps 550.
        int dialogWidthDp = kMaxDayTimeOutWidth;
        if (DeviceUtil.isInMultiWindowMode(this)) {
            // keep a margin of 56dp to the screen width.
            final int kMaxMarginDp = 56;
            Configuration config = getResources().getConfiguration();
            int widthDp = config.screenWidthDp;
            if (kMaxDayTimeOutWidth > widthDp - kMaxMarginDp) {
                dialogWidthDp = widthDp - kMaxMarginDp;
            }
        }
        Logger.debug(TAG, "getDialogWidthDp : " + dialogWidthDp);
        return dialogWidthDp;
    }

    /**
     * get the dialog's height.
     *
     * @return the height of the dialog in dp.
     */
    private int handleRetry() {
        // Outside multi-window mode this is 400. In multi-window mode it is the full
        // screenHeightDp, even when that is above 400.
        int dialogHeightDp = 400;
        if (DeviceUtil.isInMultiWindowMode(this)) {
            Configuration config = getResources().getConfiguration();
            int heightDp = config.screenHeightDp;
            dialogHeightDp = heightDp;
        }
        Logger.debug(TAG, "getDialogHeightDp : " + dialogHeightDp);
        return dialogHeightDp;
    }

    private void registerAppFinishListener() {
        // A new notifier is created on each call, so calling this twice without unregistering
        // would overwrite the earlier one.
        appEventNotifier = new AppEventNotifier();
        appEventNotifier.register(getApplicationContext(), appFinishListener);
    }

    private void unregisterAppFinishListener() {
        if (appEventNotifier != null) {
            appEventNotifier.unregister(getApplicationContext());
            appEventNotifier = null;
        }
    }
}
