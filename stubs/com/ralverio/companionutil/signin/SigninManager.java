package com.ralverio.companionutil.signin;

/**
 * Stand-in for the vendor sign-in client's sign-in manager (its sign-in service is not on this
 * device: AuthManager.startOauth answers at once). finishSignin ends a sign-in's browser step when
 * the app comes back from it; with that service absent no sign-in waits on a browser, so there is
 * nothing to end.
 */
public enum SigninManager {
    INSTANCE;

    public void finishSignin() {
    }
}
