/*
 * Receives Firebase Cloud Messaging callbacks and turns each one into background work. Every
 * callback logs, then enqueues a one-time WorkManager request for FcmEventWorker that carries an
 * event type and an optional string payload. Received messages and new tokens are also handed to
 * the Airship push library after the work is queued, so both consumers see those events.
 */
package com.draratro.sie.tesseract.notification.module;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.draratro.sie.tesseract.notification.util.FcmUtils;
import com.draratro.sie.react.util.LogUtils;
import com.urbanairship.push.fcm.AirshipFirebaseInstanceIdService;
import com.urbanairship.push.fcm.AirshipFirebaseMessagingService;

public class FcmMessagingService extends FirebaseMessagingService {
    private static final String TAG = FcmMessagingService.class.getSimpleName();
    private boolean mIsForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.d(TAG, "onDestroy");
    }

    /**
     * Builds the worker input from type and message and enqueues it. The work runs later, away
     * from this callback, so the callback never waits for it. A null message is passed through for
     * events that carry no payload.
     */
    private void sendEvent(String type, String message) {
        LogUtils.d(TAG, "sendEvent");
        WorkManager manager = WorkManager.getInstance();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(FcmEventWorker.class);
        builder.setInputData(FcmEventWorker.createData(type, message));
        manager.enqueue(builder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        LogUtils.d(TAG, "onMessageReceived");
        // The whole RemoteMessage is flattened to a string so it fits into the worker's input
        // data.
        sendEvent("ACTION_MESSAGE_RECEIVED", FcmUtils.parcelable2String(remoteMessage));
        AirshipFirebaseMessagingService.processMessageSync(getApplicationContext(), remoteMessage);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        LogUtils.d(TAG, "onDeletedMessages");
        sendEvent("ACTION_MESSAGE_DELETED", null);
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        LogUtils.d(TAG, "onMessageSent");
        sendEvent("ACTION_MESSAGE_SENT", null);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
        LogUtils.d(TAG, "onSendError");
        sendEvent("ACTION_MESSAGE_SEND_ERROR", null);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        LogUtils.d(TAG, "onNewToken");

        // Here the new token itself is the payload, while the other non-message events pass null.
        sendEvent("ACTION_TOKEN_REFRESHED", s);
        AirshipFirebaseInstanceIdService.processTokenRefresh(getApplicationContext());
    }
}
