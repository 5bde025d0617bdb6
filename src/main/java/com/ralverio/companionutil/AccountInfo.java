/*
 * Holds one process-wide signed-in account, read through synchronized getters; AppSettings is the
 * way in for clearing it and checking sign-in.
 */
package com.ralverio.companionutil;

/** The signed-in account: its tokens, online id and digest (the sign-in app's "pl1"). */
public final class AccountInfo {
    private static final AccountInfo INSTANCE = new AccountInfo();

    /**
     * Public, and "" rather than null when empty, unlike the token fields.
     */
    public String digest = "";
    private String accessToken;
    private String refreshToken;
    private String onlineId;

    public static AccountInfo getInstance() {
        return INSTANCE;
    }

    public synchronized String getAccessToken() { return accessToken; }
    public synchronized String getRefreshToken() { return refreshToken; }
    public synchronized String getOnlineId() { return onlineId; }

    /**
     * Reached through AppSettings.clear; nulling the access token is what makes
     * AppSettings.isSignedIn return false.
     */
    synchronized void clear() {
        digest = "";
        accessToken = refreshToken = onlineId = null;
    }
}
