package com.alvilia.psxandroid.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvilia.psxandroid.provider.ProviderHelper;

/** The push registration kept on the device: its registration id and the online id it was made for. */
public final class GcmPreferences {

    private GcmPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("perfer_com.alvilia.psxandroid.gcm", Context.MODE_PRIVATE);
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString("registration_id", "");
    }

    /** The online id of the user signed in now. */
    public static String getCurrentOnlineId(Context context) {
        return new ProviderHelper(context.getContentResolver()).getOnlineId();
    }

    public static void clear(Context context) {
        getPreferences(context).edit().clear().commit();
    }
}
