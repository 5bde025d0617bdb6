/*
 * Returns a random UUID string that is created on the first call and kept in private preferences,
 * so later calls, even after a restart, get the same value.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app id: made once per installation and kept in the app's preferences.
 */
public class IdProvider {
    private static final String PREFS = "app_id";
    private static final String KEY = "id";

    /**
     * Synchronized, so two threads calling at once cannot each generate a different id. apply()
     * writes to disk in the background but updates the in-memory preferences at once, so the next
     * getString already sees the id.
     */
    public static synchronized String getId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
