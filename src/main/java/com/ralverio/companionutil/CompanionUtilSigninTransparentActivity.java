/*
 * Runs sign-in from a transparent activity, where the inherited request code decides whether to
 * start OAuth or report cancellation. Errors and cancellations either return a result directly or
 * hand over to CompanionUtilSigninActivity and finish. The intent's "type" extra decides at
 * creation whether the layout is shown. Only then does pollSignin run the base poll and requeue
 * itself every 40 ms through TransparentSigninHandler, with onStart starting the chain and onStop
 * or onDestroy clearing it.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class CompanionUtilSigninTransparentActivity extends CompanionBaseActivity {

    private static final String TAG = CompanionUtilSigninTransparentActivity.class.getSimpleName();
    /**
     * True only for type 0. While false, pollSignin does nothing, so the message queued by onStart
     * starts no loop.
     */
    private boolean contentShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate called");
        SessionManager.getInstance().setTransparentMode(true);
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 0, which shows the layout and enables polling.
        int type = this.getIntent().getIntExtra("type", 0);

        switch (type) {
        case 0:
            contentShown = true;
            setContentView(getLayoutId("companionutil_layout_activity_signin_transparent"));
            break;
        default:
            break;
        }
    }

    @Override
    protected void onStart() {
        Logger.debug(TAG, "onStart called");
        super.onStart();
        handler.removeMessages(1);
        handler.sendMessageDelayed(handler.obtainMessage(1), 40);
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeMessages(1);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy called");
        super.onDestroy();
        handler.removeMessages(1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(TAG, "onNewIntent called");
        super.onNewIntent(intent);
    }

    @Override
    protected void pollSignin() {
        if (contentShown) {
            super.pollSignin();
            handler.sendMessageDelayed(handler.obtainMessage(1), 40);
        }
    }

    @Override
    protected void startSignin() {
        try {
            // Request code 262 goes straight to the cancel path, and any other code starts OAuth.
            // 262 is also the code handed to the fallback activity on cancellation.
            switch (requestCode) {
            case 262:
                onSigninCanceled();
                break;
            default:
                startOauthSignin();
                break;
            }

        } catch (ActivityNotFoundException e) {
            // When no activity can handle the OAuth launch, the exception is caught, the result is
            // set to 0 and sign-in is finished.
            Logger.error(TAG, "doSignin: No Activity");
            setSigninResult(0);
            finishSignin();
        }
    }

    @Override
    protected void onSigninError() {
        // Request code 264 returns a result directly. Any other code resets the sign-in type,
        // launches the fallback activity with 261 and finishes this one.
        switch (requestCode) {
        case 264:
            returnResult(7, -2131228159, 0);
            break;
        default:
            signinType = SigninType.UNKNOWN;
            launchSigninActivity(261);
            finish();
            break;
        }
    }

    private void startOauthSignin() {
        signinType = SigninType.OAUTH;
        // Client id and scope come from SessionManager, and authContext and authCallback come from
        // the base class.
        AuthManager.startOauth(SessionManager.getInstance().getClientId(), SessionManager.getInstance().getScope(), authContext, authCallback);
    }

    @Override
    protected void onSigninCanceled() {
        // Same shape as onSigninError, but the fallback activity receives 262.
        switch (requestCode) {
        case 264:
            returnResult(7, -2131228159, 0);
            break;
        default:
            signinType = SigninType.UNKNOWN;
            launchSigninActivity(262);
            finish();
            break;
        }
    }

    private void launchSigninActivity(int resultCode) {
        Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT passes the new activity's result to whoever started this
        // one, which matters because this activity finishes right after.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // The parameter is sent as the "request_code" extra that the launched activity reads.
        intent.putExtra("request_code", resultCode);
        startActivity(intent);
    }

    private final TransparentSigninHandler handler = new TransparentSigninHandler(this);

    private static class TransparentSigninHandler extends Handler {

        private final WeakReference<CompanionUtilSigninTransparentActivity> activityRef;

        public TransparentSigninHandler(CompanionUtilSigninTransparentActivity activity) {
            activityRef = new WeakReference<CompanionUtilSigninTransparentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message is logged before the activity is checked.
            Logger.verbose(TAG, "what[" + msg.what + "]");
            CompanionUtilSigninTransparentActivity activity = activityRef.get();
            // Messages for a collected or finishing activity are dropped, which ends the polling
            // chain.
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
