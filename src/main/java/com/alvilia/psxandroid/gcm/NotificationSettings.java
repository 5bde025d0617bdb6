package com.alvilia.psxandroid.gcm;

import android.content.Context;

/** The user's push settings (PUSH_ACTION_NOTICE, _SOUND, _VIBRATION, _LED); each is on until turned off. */
public class NotificationSettings {

    public boolean isEnabled(Context context, String key) {
        return GcmPreferences.getPreferences(context).getBoolean(key, true);
    }
}
