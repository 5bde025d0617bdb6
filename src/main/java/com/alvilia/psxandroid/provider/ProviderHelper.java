/*
 * Wraps a ContentResolver around the users URI. load, save and update address the row at the
 * appended path "1", while getOnlineId and delete address the whole table. Every cursor is closed
 * after reading, and a null cursor gives the empty result.
 */
package com.alvilia.psxandroid.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** Client of SigninUserProvider's single signed-in user row. */
public class ProviderHelper {

    private static final Uri USERS_URI = Uri.parse("content://com.alvilia.psxandroid.provider.signinuser/users");

    /**
     * The column order fixes the cursor index in load: index i reads COLUMNS[i].
     */
    private static final String[] COLUMNS = {"isOfficiallyVerified", "onlineId", "displayName", "firstName", "middleName", "lastName"};

    private final ContentResolver resolver;

    public ProviderHelper(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** The signed-in user's online id, "" when nobody is signed in. */
    public String getOnlineId() {
        String onlineId = "";
        Cursor cursor = resolver.query(USERS_URI, new String[] {"onlineId"}, null, null, null);
        if (cursor != null) {
            // Only the first row is read, and a null onlineId there counts as no user and gives
            // "".
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                onlineId = cursor.getString(0);
            }
            cursor.close();
        }
        return onlineId;
    }

    /** Removes the signed-in user (of that online id, or whoever it is for null). */
    public int delete(String onlineId) {
        if (onlineId == null) {
            // With null, the whole users table is cleared; the return value is the number of rows
            // removed.
            return resolver.delete(USERS_URI, null, null);
        }
        return resolver.delete(USERS_URI, "onlineId=?", new String[] {onlineId});
    }

    /** Writes the profile's values of the row's columns (the others are not kept) into the signed-in user's row. */
    public void save(Map<String, Object> profile) {
        ContentValues values = new ContentValues();
        for (String column : COLUMNS) {
            if (profile.containsKey(column)) {
                // Values are stored as text through String.valueOf, so Boolean true becomes "true"
                // and a null value becomes "". Keys outside COLUMNS are ignored, so {onlineId:
                // "x", age: 3} writes only onlineId.
                values.put(column, profile.get(column) == null ? "" : String.valueOf(profile.get(column)));
            }
        }
        // No provider call is made when the profile holds none of the columns.
        if (values.size() > 0) {
            resolver.update(Uri.withAppendedPath(USERS_URI, "1"), values, null, null);
        }
    }

    /** The signed-in user's row as a profile, empty when there is none. */
    public Map<String, Object> load() {
        Map<String, Object> profile = new HashMap<String, Object>();
        Cursor cursor = resolver.query(Uri.withAppendedPath(USERS_URI, "1"), COLUMNS, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < COLUMNS.length; i++) {
                    // Values are read as strings, and a null column comes back as a null map
                    // value, not "".
                    profile.put(COLUMNS[i], cursor.getString(i));
                }
            }
            cursor.close();
        }
        return profile;
    }

    /** The signed-in user's row names that user (a new row if there is none). */
    public void update(String onlineId) {
        ContentValues values = new ContentValues();
        values.put("onlineId", onlineId == null ? "" : onlineId);
        // Updates first and inserts only when no row changed, so a second call with a new id
        // overwrites row 1 instead of adding a row. A null id is stored as "".
        if (resolver.update(Uri.withAppendedPath(USERS_URI, "1"), values, null, null) == 0) {
            resolver.insert(USERS_URI, values);
        }
    }
}
