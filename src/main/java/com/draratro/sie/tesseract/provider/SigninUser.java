/*
 * Constant content URIs for a user-records provider, one for the whole collection and one for a
 * single row.
 */
package com.draratro.sie.tesseract.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SigninUser {

    public static final class UserColumns implements BaseColumns {

        public final static Uri CONTENT_URI_USERS =
            Uri.parse("content://com.alvilia.psxandroid.provider.signinuser/users");
        /**
         * The row id is fixed at 1, so this URI always addresses that one row.
         */
        public final static Uri CONTENT_ID_URI_USER =
            Uri.parse("content://com.alvilia.psxandroid.provider.signinuser/users/1");
    }
}
