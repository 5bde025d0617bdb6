/*
 * Handles GCM intents: the extras are sorted by message type, and only "gcm" data messages go on
 * to processMessage. That method drops the message unless there is a registration id and a current
 * user, the notice setting is on, and the sign-in account has not been updated. A message that
 * passes is parsed and then either saved to AccountStore or broadcast inside the app.
 * GcmBroadcastReceiver.completeWakefulIntent is called at the end whether or not handling failed.
 */
package com.alvilia.psxandroid.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alvilia.psxandroid.CustomApplication;
import com.alvilia.psxandroid.util.AppLog;

import java.security.InvalidParameterException;

/**
 * GCM通知処理用サービス
 */
public class GcmIntentService extends IntentService {
  private static final String TAG = GcmIntentService.class.getSimpleName();

  /**
   * コンストラクタ
   */
  public GcmIntentService() {
    super("GcmIntentService");
  }

  /*
   * (non-Javadoc)
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(final Intent intent) {

    // Any exception is logged here instead of escaping, including the one thrown when the intent
    // has no extras. This lets the completion call below still run.
    try {
      Bundle extras = intent.getExtras();
      GoogleCloudMessaging gcm = GoogleCloudMessaging
          .getInstance(this);
      String messageType = gcm.getMessageType(intent);

      if (!extras.isEmpty()) {
        if ("send_error".equals(messageType)) {
          // sendError() 送信失敗
        } else if ("deleted_messages".equals(messageType)) {
          // 通知の上限に達したので GCM サーバ上で古くなった通知を削除
        } else if ("gcm".equals(messageType)) {
          // GCMを介して通知を受け取ったときの動作
          AppLog.info(TAG, "Received: " + extras.toString());
          processMessage(extras);
        }
      }
    } catch (Exception ex) {
      AppLog.error(TAG, ex.getClass() + ":" + ex.getMessage());
    }
    // This runs after both success and a caught failure, so every handled intent reaches the
    // completion call.
    GcmBroadcastReceiver.completeWakefulIntent(intent);
  }


  /**
   * メッセージの処理.
   * @param bundle 受信したメッセージ
   */
  private void processMessage(Bundle bundle) {
    Context ctx = getApplicationContext();

    // The first failing check logs the reason and drops the message.
    if (AccountStore.getRegistrationId(ctx).isEmpty()) {
      AppLog.debug(TAG, "regId is invalid. ignore.");
      return;
    }

    String curUser = AccountStore.getCurrentUser(ctx);
    if (curUser.isEmpty()) {
      AppLog.debug(TAG, "no current user. ignore.");
      return;
    }

    NoticeSettings ns = new NoticeSettings();
    if (!ns.isEnabled(this, "PUSH_ACTION_NOTICE")) {
      AppLog.debug(TAG, "setting is off. ignore.");
      return;
    }

    // サインイン情報の更新後であれば、処理をしない
    if (AccountStore.isSigninAccountUpdated(ctx)) {
      AppLog.debug(TAG, "signin account updated. ignore.");
      return;
    }

    PushMessage pm;
    try {
      pm = new PushMessage();
      pm.parse(ctx, bundle);
      // A message with no onlineId goes to any signed-in user, but one naming a different user is
      // dropped.
      if (pm.onlineId != null && curUser != null && !pm.onlineId.equals(curUser)) {
        AppLog.debug(TAG, "target onlineId is unmatch(" + curUser + "):(" + pm.onlineId + ")");
        return;
      }

      // If the app is running in the foreground, the extras go out as a broadcast limited to this
      // package. Otherwise the message is saved.
      if (CustomApplication.isRunning()) {
        CustomApplication.setLatestPushMessage(pm);
        if (CustomApplication.isInBackground()) {
          AccountStore.savePushMessage(ctx, pm);
          return;
        } else {
          Intent intent = new Intent();
          intent.putExtras(pm.extras);
          intent.setAction("com.alvilia.psxandroid.NOTIFICATION_RECEIVE_ACTION");
          intent.setPackage(this.getPackageName());
          GcmIntentService.this.sendBroadcast(intent);
          return;
        }
      }
      AccountStore.savePushMessage(ctx, pm);
    } catch (InvalidParameterException ex) {
      // A message that fails parsing is dropped without being saved.
      AppLog.error(TAG, "failed to analyze : " + ex.getMessage());
    }
  }
}
