// Stand-in for the vendor sign-in client's sign-in manager (that client is not here; the library's
// sign-in calls go to the tree's sign-in library, AuthManager). finishSignin ends a sign-in's browser
// step when the app comes back from it; no sign-in here waits on the vendor client's browser, so
// there is nothing to end.
package com.ralverio.companionutil.signin;

public enum SigninManager {
    INSTANCE;

    public void finishSignin() {
    }
}
