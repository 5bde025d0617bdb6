/*
 * Shows the sign-in layout in non-transparent mode and polls sign-in for as long as the activity
 * is started. onStart queues message 1 after 40 ms, and SigninHandler turns it into pollSignin,
 * whose override queues the next one, so polling repeats every 40 ms. The loop ends when onStop or
 * onDestroy removes pending messages, or when the activity is gone or finishing. The handler keeps
 * only a weak reference to the activity.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public class CompanionUtilSigninActivity extends CompanionBaseActivity {

    private static final String TAG = CompanionUtilSigninActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate called");
        // Set before super.onCreate so the mode is already in place while the base class creates
        // itself.
        SessionManager.getInstance().setTransparentMode(false);
        super.onCreate(savedInstanceState);
        setLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.info(TAG, "onConfigurationChanged");
        // Reloading the content view lets resources chosen for the new configuration be used.
        setLayout();
    }

    private void setLayout() {
        setContentView(getLayoutId("companionutil_layout_activity_signin"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeMessages(1);
    }

    @Override
    protected void onStart() {
        Logger.debug(TAG, "onStart called");
        super.onStart();
        // Pending messages are cleared first so that a restart never runs two polling chains at
        // once.
        handler.removeMessages(1);
        handler.sendMessageDelayed(handler.obtainMessage(1), 40);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy called");
        super.onDestroy();
        handler.removeMessages(1);
    }

    public void onButtonCancelClick(View v) {
        Logger.info(TAG, "onButtonCancelClick");
        returnResult(0, 0, 0);
    }

    @Override
    protected void pollSignin() {
        super.pollSignin();
        // Each poll schedules the next one, which makes the 40 ms loop.
        handler.sendMessageDelayed(handler.obtainMessage(1), 40);
    }

    private final SigninHandler handler = new SigninHandler(this);

    private static class SigninHandler extends Handler {

        private final WeakReference<CompanionUtilSigninActivity> activityRef;

        private SigninHandler(CompanionUtilSigninActivity activity) {
            activityRef = new WeakReference<CompanionUtilSigninActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilSigninActivity activity = activityRef.get();
            // A message that arrives after the activity was collected or began finishing is
            // dropped, and because no poll runs, no further message is queued and the chain ends.
            if (activity == null || activity.isFinishing()) return;
            switch (msg.what) {
            case 1:
                activity.pollSignin();
                break;
            default:
                break;
            }
        }
    }
}
