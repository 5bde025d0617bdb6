/*
 * Keeps one delegate session per AccountType in a private SharedPreferences file named after the
 * type; for INAPP_WEBVIEW that is "sso.INAPP_WEBVIEW". saveSession writes every value in one edit.
 * getStoredToken and findToken give values back only while the stored values match the caller's.
 * clear and switchDrm drop the whole session.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import auth.ui.AccountType;

/**
 * A delegate's stored session, kept per SSO type: the account, its token, the client id, scope
 * and flag it was issued for, and the refresh token (or cookie) that goes with them.
 */
public class SsoClient {
    /**
     * These are the values findToken compares, in this order; "refresh" is left out because it is
     * the value returned.
     */
    private static final String[] KEYS = {"account", "token", "clientId", "scope", "flag"};

    private final SharedPreferences store;

    public SsoClient(Context context, AccountType type) {
        store = context.getSharedPreferences("sso." + type.name(), Context.MODE_PRIVATE);
    }

    public void clear() {
        store.edit().clear().apply();
    }

    public void saveSession(String account, String token, String clientId, String scope, String flag, String refresh) {
        // apply() changes the in-memory preferences at once and writes the file in the background.
        store.edit().putString("account", account).putString("token", token).putString("clientId", clientId)
                .putString("scope", scope).putString("flag", flag).putString("refresh", refresh).apply();
    }

    /** The stored token of this account; null for another account or none. */
    public String getStoredToken(String account) {
        return TextUtils.equals(account, store.getString("account", null)) ? store.getString("token", null) : null;
    }

    /** The stored refresh token when the session was saved for all five values; else null. */
    public String findToken(String account, String token, String clientId, String scope, String flag) {
        String[] values = {account, token, clientId, scope, flag};
        for (int i = 0; i < KEYS.length; i++) {
            // TextUtils.equals treats two nulls as equal, so a null argument matches a key that
            // was never stored. The first mismatch ends the search with null.
            if (!TextUtils.equals(values[i], store.getString(KEYS[i], null))) {
                return null;
            }
        }
        return store.getString("refresh", null);
    }

    /** Another account: the stored session was the last one's. */
    public void switchDrm(String drm) {
        store.edit().clear().putString("drm", drm).apply();
    }
}
