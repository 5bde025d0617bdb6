/*
 * Posts and clears the ongoing connected notification. Each notification is tagged with a
 * console's id under the fixed id ID. Clearing cancels every shown notification with that id,
 * whatever its tag.
 */
package com.ralverio.companionutil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The "connected" notification while a console session is up (one, for the console's id). */
public final class CompanionUtilNotifier {
    static final int ID = 0x434f;
    private static final String CHANNEL = "companionutil";

    private CompanionUtilNotifier() {
    }

    public static void showNotification(Context context, String guid) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel has to exist before a notification is posted on it. Creating a channel whose
        // id already exists again does not add a second one.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW));
        String text = context.getString(ResourceLocator.getIdentifier(context, "string", "com_ralverio_companionutil_msg_comp_connected"));
        // Tag plus id identify a notification, so the same guid replaces its earlier notification,
        // while a different guid adds another one.
        manager.notify(guid, ID, new Notification.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(text).setOngoing(true).build());
    }

    public static void clearNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // getActiveNotifications lists this app's shown notifications. Matching on ID and
        // cancelling by each one's tag clears them for all consoles without knowing their guids.
        for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
            if (shown.getId() == ID) {
                manager.cancel(shown.getTag(), ID);
            }
        }
    }
}
