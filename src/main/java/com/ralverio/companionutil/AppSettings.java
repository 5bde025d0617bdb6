/*
 * Answers from the shared AccountInfo singleton and holds no state of its own.
 */
package com.ralverio.companionutil;

/** Whether an account is signed in for the library (it has an access token), and that account. */
public final class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public boolean isSignedIn() {
        // Only a null token counts as signed out; an empty string counts as signed in.
        return AccountInfo.getInstance().getAccessToken() != null;
    }

    public AccountInfo getAccountInfo() {
        return AccountInfo.getInstance();
    }

    public void clear() {
        AccountInfo.getInstance().clear();
    }
}
