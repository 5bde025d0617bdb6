package com.alvilia.psxandroid.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/** Client of SigninUserProvider's single signed-in user row. */
public class ProviderHelper {

    private static final Uri USERS_URI = Uri.parse("content://com.alvilia.psxandroid.provider.signinuser/users");

    private final ContentResolver resolver;

    public ProviderHelper(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /** The signed-in user's online id, "" when nobody is signed in. */
    public String getOnlineId() {
        String onlineId = "";
        Cursor cursor = resolver.query(USERS_URI, new String[] {"onlineId"}, null, null, null);
        if (cursor != null) {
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
            return resolver.delete(USERS_URI, null, null);
        }
        return resolver.delete(USERS_URI, "onlineId=?", new String[] {onlineId});
    }
}
