/*
 * Boolean settings stored in the GcmPreferences file; the context is used only to reach that file.
 */
package com.alvilia.psxandroid.gcm;

import android.content.Context;

/** The user's push settings (PUSH_ACTION_NOTICE, _SOUND, _VIBRATION, _LED); each is on until turned off. */
public class NotificationSettings {

    public boolean isEnabled(Context context, String key) {
        return GcmPreferences.getPreferences(context).getBoolean(key, true);
    }

    /** The setting is one the app has (PUSH_ACTION_NOTICE, _SOUND, _VIBRATION, _LED). */
    public boolean isSupported(Context context, String key) {
        // The regex must match the whole string, so PUSH_ACTION_SOUND passes while
        // PUSH_ACTION_SOUND_X or a lowercase key fails.
        return key != null && key.matches("PUSH_ACTION_(NOTICE|SOUND|VIBRATION|LED)");
    }

    public void setEnabled(Context context, String key, boolean enabled) {
        GcmPreferences.getPreferences(context).edit().putBoolean(key, enabled).commit();
    }
}
