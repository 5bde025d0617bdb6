package api;

import android.content.Context;
import android.content.SharedPreferences;

import auth.ui.AccountType;

/** A delegate's stored session (tokens of the current account), kept per SSO type. */
public class SsoClient {
    private final SharedPreferences store;

    public SsoClient(Context context, AccountType type) {
        store = context.getSharedPreferences("sso." + type.name(), Context.MODE_PRIVATE);
    }

    public void clear() {
        store.edit().clear().apply();
    }

    public void saveSession(String userId, String sessionToken, String userToken, String password, String apiToken, String cookieToken) {
        store.edit().putString("userId", userId).putString("sessionToken", sessionToken).putString("userToken", userToken)
                .putString("password", password).putString("apiToken", apiToken).putString("cookieToken", cookieToken).apply();
    }

    /** Another account: the stored session was the last one's. */
    public void switchDrm(String drm) {
        store.edit().clear().putString("drm", drm).apply();
    }
}
