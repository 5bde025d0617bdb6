/*
 * Each screen asks for authorization once, on its first onResume. After that it relies on a
 * subclass calling pollStatus to pick up the answer AuthManager stores. Every ending goes through
 * finishWithResult, which wraps the state and error code in an AuthorizationCodeData extra and
 * finishes the activity. The authState field here only tracks whether this screen is still
 * waiting; AuthManager keeps its own answer field.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The authorize screens' base: the request code (extra "request_code"), the authorization asked of
 * the sign-in service once the screen shows (for the signed-in account, the client id and scope),
 * its answer polled, and the result "AuthorizationCodeData" (state -1 authorized, 0 canceled, else
 * an error with its code) for the screen's caller.
 */
public abstract class BaseAuthActivity extends CompanionUtilBaseActivity {

    protected int requestCode;
    protected AuthState authState = AuthState.UNKNOWN;
    protected AuthManager authManager;
    protected String clientId;
    protected String scope;
    private boolean started;
    /**
     * The result releaseResources finishes with, until setResultCode changes it.
     */
    private int resultCode = Activity.RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is absent, which takes the normal authorize path.
        requestCode = getIntent().getIntExtra("request_code", 0);
        // AuthManager.initialize must have run before this screen starts, because doAuthorize uses
        // this instance.
        authManager = AuthManager.getInstance();
        clientId = SessionManager.getInstance().getClientId();
        scope = SessionManager.getInstance().getScope();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag keeps later resumes, such as returning from the sign-in UI, from starting a
        // second authorization.
        if (!started) {
            started = true;
            doAuthorize();
        }
    }

    /** Request 266 completes the authorization; any other asks the sign-in service for it. */
    protected void doAuthorize() {
        if (requestCode == 266) {
            completeAuthorize();
        } else {
            authState = AuthState.AUTH;
            authManager.startAuth(SessionManager.getInstance().getSession(), clientId, scope);
        }
    }

    /** While asking, the sign-in service's answer ends the screen: authorized, canceled or failed. */
    protected void pollStatus() {
        // Nothing to do unless this screen is waiting and AuthManager already has an answer.
        if (authState != AuthState.AUTH || authManager.getAuthState() == null) {
            return;
        }
        // Reset before acting, so a repeated poll handles this answer only once.
        authState = AuthState.UNKNOWN;
        int state = authManager.getAuthState();
        // Activity.RESULT_OK is -1, which is AuthManager's done state.
        if (state == Activity.RESULT_OK) {
            completeAuthorize();
        } else if (state == 0) {
            cancelAuthorize();
        } else {
            // Failure: state 3 with the stored code, and 3 as the activity result code too.
            finishWithResult(null, 3, authManager.getAuthErrorCode(), 3);
        }
    }

    protected void cancelAuthorize() {
        finishWithResult(null, 0, 0, Activity.RESULT_CANCELED);
    }

    protected void completeAuthorize() {
        finishWithResult(null, -1, 0, Activity.RESULT_OK);
    }

    protected void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /** Ends the screen with the result set so far. */
    protected void releaseResources() {
        finishWithResult(null, resultCode == Activity.RESULT_OK ? -1 : 0, 0, resultCode);
    }

    protected void finishWithResult(Object data, int state, int errorCode, int resultCode) {
        // A passed AuthorizationCodeData is reused and overwritten; anything else, including null,
        // gets a fresh one.
        AuthorizationCodeData codeData = data instanceof AuthorizationCodeData ? (AuthorizationCodeData) data
                : new AuthorizationCodeData();
        codeData.setState(state);
        codeData.setErrorCode(errorCode);
        setResult(resultCode, new Intent().putExtra("AuthorizationCodeData", codeData));
        finish();
    }
}
