/*
 * Reads and writes one signed-in user record through a ContentResolver, using two SigninUser URIs:
 * the user-id URI for updates and queries, and the users URI for inserts. Values travel as a Map
 * with six known keys. isOfficiallyVerified is converted between a Java boolean and an integer
 * column value of 1 or 0, and every other key is treated as a string. Each method catches any
 * Exception and logs it with LogUtils, so a failure shows up only as a skipped write, an empty map
 * or a null id, never as a thrown error.
 */
package com.draratro.sie.tesseract.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.draratro.sie.react.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

public final class SigninUserUtil {
    private static final String TAG = SigninUserUtil.class.getSimpleName();

    /**
     * Supplied by the caller and used by every method; it is not null-checked, so a null resolver
     * makes each call fail inside its try block and only log.
     */
    private final ContentResolver mContentResolver;

    /**
     * Constructor
     * @param contentResolver
     */
    public SigninUserUtil(final ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Store onlineId on the provider.
     * @param onlineId The onlineId.
     */
    public void putOnlineId(final String onlineId) {
        try {
            ContentValues values = new ContentValues();
            // A non-empty id updates the onlineId column on the single-user URI. A null or "" id
            // takes the else branch and inserts an empty ContentValues on the users URI, so
            // putOnlineId("") inserts rather than clears.
            if (null != onlineId && !onlineId.isEmpty()) {
                values.put("onlineId", onlineId);
                // Selection and arguments are null, so the URI alone decides which row is changed;
                // the returned row count is ignored.
                mContentResolver.update(SigninUser.UserColumns.CONTENT_ID_URI_USER, values, null, null);
            } else {
                mContentResolver.insert(SigninUser.UserColumns.CONTENT_URI_USERS, values);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "update " + e.getClass().getSimpleName() + " : " + e.getMessage());
        }
    }

    /**
     * Update the provider with the value of the key specified.
     * @param values The keys and values to be updated.
     * Key      - isOfficiallyVerified, onlineId, displayName, firstName, middleName, lastName.
     * Type     -              Bolean,   String,        String,     String,     String,   String.
     */
    public void update(final Map<String, Object> values) {
        try {
            ContentValues updateValues = new ContentValues();
            // The cast unboxes the value, so a null or non-Boolean value throws, and the catch
            // below logs it with nothing written. For example, {isOfficiallyVerified=true,
            // firstName=A} becomes {isOfficiallyVerified=1, firstName=A}.
            if (values.containsKey("isOfficiallyVerified")) {
                updateValues.put(
                        "isOfficiallyVerified",
                        ((boolean) values.get("isOfficiallyVerified"))
                            ? 1 : 0);
            }
            // Keys outside the six checked here are dropped without notice.
            if (values.containsKey("onlineId")) {
                updateValues.put("onlineId", (String) values.get("onlineId"));
            }
            if (values.containsKey("displayName")) {
                updateValues.put("displayName", (String) values.get("displayName"));
            }
            if (values.containsKey("firstName")) {
                updateValues.put("firstName", (String) values.get("firstName"));
            }
            if (values.containsKey("middleName")) {
                updateValues.put("middleName", (String) values.get("middleName"));
            }
            if (values.containsKey("lastName")) {
                updateValues.put("lastName", (String) values.get("lastName"));
            }
            // Skips the provider call when no recognised key was present, for example for an empty
            // map or {nickname=x}.
            if (0 < updateValues.size()) {
                mContentResolver.update(SigninUser.UserColumns.CONTENT_ID_URI_USER, updateValues, null, null);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "update " + e.getClass().getSimpleName() + " : " + e.getMessage());
        }
    }

    /**
     * @return HashMap that has the key of the values to be stored on the provider.
     * Key      - isOfficiallyVerified, onlineId, displayName, firstName, middleName, lastName.
     * Type     -              Bolean,   String,        String,     String,     String,   String.
     */
    public Map<String, Object> get() {
        Map<String, Object> getValues = new HashMap<>();
        try {
            // A null projection asks for every column of the user row.
            Cursor cursor = mContentResolver.query(SigninUser.UserColumns.CONTENT_ID_URI_USER, null, null, null, null);
            // Only the first row is read; a null cursor or zero rows leaves the map empty.
            if (null != cursor && 0 < cursor.getCount()) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (cursor.getColumnName(i).equals("isOfficiallyVerified")) {
                        // Any non-zero integer counts as verified, so 2 gives true and 0 gives
                        // false.
                        getValues.put(cursor.getColumnName(i), (0 != cursor.getInt(i)) ? true : false);
                    } else {
                        // Other columns are read with getString, so a numeric column comes back as
                        // its text form.
                        getValues.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get " + e.getClass().getSimpleName() + " : " + e.getMessage());
        }

        // Never null; it is empty when the query fails or finds no row.
        return getValues;
    }

    /**
     * Runs the same query as get() but stops at the onlineId column, returning null when there is
     * no row, no such column, or the query throws.
     */
    public String getOnlineId() {
        String onlineId = null;
        try {
            Cursor cursor = mContentResolver.query(SigninUser.UserColumns.CONTENT_ID_URI_USER, null, null, null, null);
            if (null != cursor && 0 < cursor.getCount()) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (cursor.getColumnName(i).equals("onlineId")) {
                        onlineId = cursor.getString(i);
                        break;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get " + e.getClass().getSimpleName() + " : " + e.getMessage());
        }
        return onlineId;
    }
}
