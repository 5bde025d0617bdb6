/*
 * Receives Firebase push messages and decides whether to act on them. onMessageReceived copies the
 * data payload into a Bundle and passes it to dispatchNotification. That method drops the message
 * unless a registration ID is saved, a user is current, the notice setting is on and the sign-in
 * account is unchanged. It then parses the payload with GcmInformation and checks that the target
 * online ID matches the current user. While the app reports GCM active, the info is stored in
 * CustomApplication and then either handled by GcmPreferences or broadcast inside the package.
 * Otherwise it goes straight to GcmPreferences. The remaining callbacks only log.
 */
package com.alvilia.psxandroid.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralverio.companionutil.AccountChangeWatchService;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.util.Logger;

import java.util.Map;

public class GcmMessageListenerService extends FirebaseMessagingService {

    private static final String logTag = GcmMessageListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage data) {

        // Catches everything, including the InvalidParameterException from parseBundle on a
        // malformed payload, so one bad message is logged and dropped instead of crashing the
        // service.
        try {
            RemoteMessage.Notification notification = data.getNotification();
            Map<String, String> params = data.getData();

            Bundle bundle = new Bundle();

            // GcmInformation.parseBundle reads string keys from a Bundle, so the data map is
            // copied into one entry by entry.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }

            Logger.info(logTag, "From: " + data.getFrom());
            Logger.info(logTag, "Received: " + bundle.toString());

            if (notification != null) {
                logNotification(notification);
            }
            dispatchNotification(bundle);

        } catch (Exception e) {
            Logger.e(logTag, e.getClass() + ":" + e.getMessage());
        }

    }

    @Override
    public void onDeletedMessages() {
        Logger.e(logTag, "Deleted messages on server");
    }

    @Override
    public void onMessageSent(String msgId) {
        Logger.e(logTag, "Upstream message sent. Id=" + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        Logger.e(logTag, "Upstream message send error. Id=" + msgId + " e=" + e.getClass() + ":" + e.getMessage());
    }

    private void logNotification(RemoteMessage.Notification notification) {
        Logger.info(logTag, "Notification Body: " + notification.getBody());
    }


    /**
     * The checks run cheapest first and each one returns early. Parsing happens only after all of
     * them pass, so a malformed payload from a signed-out or opted-out user is never parsed.
     */
    private void dispatchNotification(Bundle bundle) {
        Context context = getApplicationContext();

        String savedRegId = GcmPreferences.getRegistrationId(context);
        if (savedRegId.isEmpty()) {
            Logger.d(logTag, "regId is invalid. ignore.");
            return;
        }

        String currentOnlineId = GcmPreferences.getCurrentOnlineId(context);
        if (currentOnlineId.isEmpty()) {
            Logger.d(logTag, "no current user. ignore.");
            return;
        }

        NotificationSettings settings = new NotificationSettings();
        if(!settings.isEnabled(this, "PUSH_ACTION_NOTICE")) {
            Logger.d(logTag, "setting is off. ignore.");
            return;
        }

        if (AccountChangeWatchService.isAccountUpdated(context)) {
            Logger.d(logTag, "signin account updated. ignore.");
            return;
        }

        GcmInformation info = new GcmInformation();
        info.parseBundle(context, bundle);

        // Ignores messages addressed to a different online ID than the signed-in user's.
        if (info.onlineId != null && !info.onlineId.equals(currentOnlineId)) {
            Logger.d(logTag, "target onlineId is unmatch(" + currentOnlineId + "):(" + info.onlineId + ")");
            return;
        }

        boolean isGcmActive = CustomApplication.isGcmActive();

        if (isGcmActive) {
            // The info is stored before choosing a path, so CustomApplication holds it in both
            // branches.
            CustomApplication.storeGcmInformation(info);

            // If CustomApplication already reports GCM data, GcmPreferences handles the info.
            // Otherwise the extras are broadcast with NOTIFICATION_RECEIVE_ACTION, limited to this
            // package by setPackage.
            if (CustomApplication.hasGcmData()) {
                GcmPreferences.handleGcmInformation(context, info);
            } else {
                Intent intent = new Intent();

                intent.putExtras(info.extras);
                intent.setAction("com.alvilia.psxandroid.NOTIFICATION_RECEIVE_ACTION");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        } else {
            GcmPreferences.handleGcmInformation(context, info);
        }
    }
}
