/*
 * A private SharedPreferences file holds one "account" entry plus one "uid.<uid>" entry per
 * caller. saveToken writes both kinds of entry, and clearing a caller's token may also clear the
 * account.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SSO service's stored account: the token of the last sign-in it made (the account digest
 * callers compare with theirs) and each caller's token by uid.
 */
public class TokenStore {
    private final SharedPreferences store;

    public TokenStore(Context context) {
        // MODE_PRIVATE limits the file to this app's uid.
        store = context.getSharedPreferences("sso_service_tokens", Context.MODE_PRIVATE);
    }

    /** The stored account, "" when there is none. */
    public String getStoredAccount() {
        return store.getString("account", "");
    }

    public void saveToken(int callerUid, String token) {
        // For uid 10123 the key is "uid.10123". Both puts go in one apply, which writes to disk in
        // the background.
        store.edit().putString("uid." + callerUid, token).putString("account", token).apply();
    }

    /** Forgets the stored account when it is the one named. */
    public void removeAccount(String account) {
        // A null name never matches, so a caller with no token leaves the account alone.
        if (account != null && account.equals(getStoredAccount())) {
            store.edit().remove("account").apply();
        }
    }

    /** Forgets the caller's token, and the stored account when it was that token. */
    public void clearToken(int callerUid) {
        // The token is read before it is removed, so it can still be compared with the account.
        // For example, if uid 5 saved "t1" last, clearing uid 5 also removes the account.
        String token = store.getString("uid." + callerUid, null);
        store.edit().remove("uid." + callerUid).apply();
        removeAccount(token);
    }
}
