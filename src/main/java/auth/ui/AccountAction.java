/*
 * Two choices: create a new account or sign in to an existing one.
 */
package auth.ui;

/** What a sign-in screen of the SSO delegates is opened for. */
public enum AccountAction {
    CREATE_ACCOUNT,
    SIGN_IN
}
