/*
 * Sign-in starts once, on the first onResume, through AuthManager.startOauth with this activity as
 * the context; the answer comes back on authCallback. Subclasses may also call pollSignin, which
 * ends the screen as soon as an account is signed in by other means. Every ending goes through
 * returnResult, which wraps the state and error code in a CompanionUtilSigninData extra and
 * finishes the activity.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The sign-in screens' base: the request code (extra "request_code"), the sign-in started once the
 * screen shows, the sign-in service's answer, and the result "SigninData" (state -1 signed in, 0
 * canceled, else an error with its code) for the screen's caller.
 */
public abstract class CompanionBaseActivity extends CompanionUtilBaseActivity {

    protected int requestCode;
    protected SigninType signinType = SigninType.UNKNOWN;
    protected Context authContext;
    protected AuthManager.AuthCallback authCallback;
    private boolean started;
    private int signinResult = Activity.RESULT_CANCELED;
    private int lastErrorCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getIntent().getIntExtra("request_code", 0);
        // startOauth hands the activity itself, not the application context, to the sign-in
        // library.
        authContext = this;
        authCallback = new AuthManager.AuthCallback() {
            @Override
            public void onResult(int state, int errorCode) {
                // Reset on any answer, since no sign-in is in progress any more.
                signinType = SigninType.UNKNOWN;
                // RESULT_OK is -1, which is AuthManager's done state.
                if (state == Activity.RESULT_OK) {
                    setSigninResult(Activity.RESULT_OK);
                    finishSignin();
                } else if (state == 0) {
                    onSigninCanceled();
                } else {
                    // Stored here because onSigninError takes no arguments and reads the code from
                    // this field.
                    lastErrorCode = errorCode;
                    onSigninError();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes, such as coming back from the sign-in UI, don't start a second sign-in.
        if (!started) {
            started = true;
            startSignin();
        }
    }

    /** A sign-in done meanwhile (the account is there now) ends the screen signed in. */
    protected void pollSignin() {
        // Signed in means AccountInfo has a non-null access token.
        if (AppSettings.getInstance().isSignedIn()) {
            setSigninResult(Activity.RESULT_OK);
            finishSignin();
        }
    }

    protected void startSignin() {
        signinType = SigninType.OAUTH;
        AuthManager.startOauth(SessionManager.getInstance().getClientId(), SessionManager.getInstance().getScope(),
                authContext, authCallback);
    }

    protected void onSigninError() {
        returnResult(3, lastErrorCode, 3);
    }

    protected void onSigninCanceled() {
        returnResult(0, 0, Activity.RESULT_CANCELED);
    }

    protected void setSigninResult(int resultCode) {
        signinResult = resultCode;
    }

    protected void finishSignin() {
        // Unless setSigninResult(RESULT_OK) ran first, this ends as a cancel: state 0 with result
        // RESULT_CANCELED.
        returnResult(signinResult == Activity.RESULT_OK ? -1 : 0, 0, signinResult);
    }

    protected void returnResult(int state, int errorCode, int resultCode) {
        CompanionUtilSigninData data = new CompanionUtilSigninData();
        data.setState(state);
        data.setErrorCode(errorCode);
        setResult(resultCode, new Intent().putExtra("SigninData", data));
        finish();
    }
}
