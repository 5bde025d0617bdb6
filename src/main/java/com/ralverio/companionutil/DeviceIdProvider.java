/*
 * Reads ANDROID_ID through the context's content resolver. On Android 8 and later this value
 * differs per app signing key, user and device.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.provider.Settings;

/** This device's id as Android gives it to the app (Settings.Secure.ANDROID_ID). */
public class DeviceIdProvider {

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
