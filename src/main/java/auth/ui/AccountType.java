/*
 * Three ways of signing in; declaration order fixes each constant's ordinal.
 */
package auth.ui;

/**
 * How an account is signed in: through another app's SSO service, a browser or an in-app web view.
 */
public enum AccountType {
    SSO_SERVICE,
    WEB_BROWSER,
    INAPP_WEBVIEW
}
