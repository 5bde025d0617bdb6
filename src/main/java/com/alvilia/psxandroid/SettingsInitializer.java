/*
 * A singleton for the whole process: reset writes the four push flags through
 * NotificationSettings, and clear deletes the same four keys straight from the GCM preferences.
 * initialize must run first, because until then context is null.
 */
package com.alvilia.psxandroid;

import android.content.Context;

import com.alvilia.psxandroid.gcm.NotificationSettings;

/** The user's push settings (NotificationSettings): set to their defaults for a new account, removed on sign-out. */
public enum SettingsInitializer {
    INSTANCE;

    private static final String[] KEYS = {"PUSH_ACTION_NOTICE", "PUSH_ACTION_SOUND", "PUSH_ACTION_VIBRATION", "PUSH_ACTION_LED"};

    private Context context;

    public void initialize(Context context) {
        // The application context is kept so that the enum, which lives as long as the process,
        // holds no activity.
        this.context = context.getApplicationContext();
    }

    /** Every setting back on. */
    public void reset() {
        NotificationSettings settings = new NotificationSettings();
        for (String key : KEYS) {
            settings.setEnabled(context, key, true);
        }
    }

    public void clear() {
        android.content.SharedPreferences.Editor editor = com.alvilia.psxandroid.gcm.GcmPreferences.getPreferences(context).edit();
        for (String key : KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }
}
