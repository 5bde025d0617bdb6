/*
 * Holds one helper that opens the private SharedPreferences file for FCM settings; because it is
 * protected static in a final class, only this package can reach it.
 */
package com.draratro.sie.tesseract.notification.module;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * FCM関連のConstants値を取得します。
 */
public final class FcmConstantsUtil {

    /**
     * FCM関連のConstants Preference値を取得します。
     * @param context Context
     * @return SharedPreferences
     */
    protected static SharedPreferences getFcmPreferences(final Context context) {
        return context.getSharedPreferences("perfer_com.alvilia.psxandroid.fcm",
                Context.MODE_PRIVATE);
    }

}
