package com.alvilia.psxandroid.gcm;

import android.content.Context;
import android.content.Intent;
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

    /** The online id the push registration was made for. */
    public static String getOnlineId(Context context) {
        return getPreferences(context).getString("online_id", "");
    }

    /** Shows the push's notification (GcmNotificationService). */
    public static void handleGcmInformation(Context context, GcmInformation information) {
        context.startService(new Intent(context, GcmNotificationService.class).setAction("ACTION_SHOW")
                .putExtra("KEY_GCM_INFORMATION", information));
    }

    /** Removes the notification of that id (and its group) shown under that tag. */
    public static void removeNotification(Context context, String tag, int notificationId) {
        context.startService(new Intent(context, GcmNotificationService.class).setAction("ACTION_DISMISS")
                .putExtra("KEY_GCM_TAG", tag).putExtra("KEY_GCM_NOTIFICATION_ID", notificationId));
    }

    /** Removes the notification of that push (none for null). */
    public static void removeNotification(Context context, GcmInformation information) {
        if (information != null) {
            removeNotification(context, null, information.notificationId);
        }
    }
}
