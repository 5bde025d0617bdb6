/*
 * Builds and posts a system notification from a parsed push payload (FcmInformation), and removes
 * posted notifications that share its rnId. showNotification reads the user's switches through
 * FcmSetting to choose sound, vibration and lights, builds a NotificationCompat on a default
 * channel, and posts it only if validation passes. The notification tag comes from payload params
 * chosen through NOTIFICATION_QUERY_KEY_MAP, and the notify ID comes from getGroupId, so related
 * pushes replace one another instead of piling up. Each shown notification gets a fresh
 * PendingIntent request code kept in preferences.
 */
package com.draratro.sie.tesseract.notification.module;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.BuildCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.activity.TopActivity;
import com.draratro.sie.tesseract.ls.client.SsoStateManager;
import com.draratro.sie.tesseract.persistent.PersistentInfo;
import com.draratro.sie.tesseract.provider.SigninUserUtil;
import com.draratro.sie.react.util.LogUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCreator {

    private static final String TAG = NotificationCreator.class.getSimpleName();

    /**
     * Used for resources, preferences and system services; every instance method depends on it.
     */
    private Context mContext;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public NotificationCreator(Context context) {
        mContext = context;
    }

    /**
     * Maps a notification ID to the params key, or to several keys joined with ':', whose values
     * form the notification tag in getTag. IDs mapped to null, and IDs missing from the map, both
     * yield an empty tag.
     */
    private static final SparseArray<String> NOTIFICATION_QUERY_KEY_MAP
            = new SparseArray<String>();
    static {
        // ID 1 has no tag key, so every ID 1 notification gets the empty tag and the same notify
        // ID; each new one replaces the last.
        NOTIFICATION_QUERY_KEY_MAP.put(1, null);
        NOTIFICATION_QUERY_KEY_MAP.put(2, "requesterOnlineId");
        NOTIFICATION_QUERY_KEY_MAP.put(3, "requesterOnlineId");
        NOTIFICATION_QUERY_KEY_MAP.put(4, "invitationId");

        NOTIFICATION_QUERY_KEY_MAP.put(5, null);

        NOTIFICATION_QUERY_KEY_MAP.put(6, "storyId");
        NOTIFICATION_QUERY_KEY_MAP.put(7, "messageUid");
        NOTIFICATION_QUERY_KEY_MAP.put(8, "storyId");
        NOTIFICATION_QUERY_KEY_MAP.put(9, "storyId");
        NOTIFICATION_QUERY_KEY_MAP.put(10, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(11, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(12, "eventId");

        NOTIFICATION_QUERY_KEY_MAP.put(30, "storyId");
        NOTIFICATION_QUERY_KEY_MAP.put(31, "storyId");
        NOTIFICATION_QUERY_KEY_MAP.put(32, "storyId");
        NOTIFICATION_QUERY_KEY_MAP.put(33, "storyId");

        NOTIFICATION_QUERY_KEY_MAP.put(34, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(35, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(36, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(37, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(38, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(39, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(40, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(41, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(42, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(43, "eventId");

        NOTIFICATION_QUERY_KEY_MAP.put(47, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(48, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(49, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(50, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(51, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(52, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(53, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(54, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(55, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(56, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(57, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(58, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(59, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(60, "eventId");

        NOTIFICATION_QUERY_KEY_MAP.put(70, "storyId");
        NOTIFICATION_QUERY_KEY_MAP.put(71, "storyId");
        NOTIFICATION_QUERY_KEY_MAP.put(72, "storyId");

        NOTIFICATION_QUERY_KEY_MAP.put(73, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(74, "eventId");
        // A two-key entry. ID 75 with params {"eventId":"e1","teamId":"t9"} gets the tag "e1:t9",
        // so the same event for different teams shows as separate notifications.
        NOTIFICATION_QUERY_KEY_MAP.put(75, "eventId:teamId");
        NOTIFICATION_QUERY_KEY_MAP.put(76, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(77, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(78, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(79, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(80, "eventId");

        NOTIFICATION_QUERY_KEY_MAP.put(81, "eventId:teamId");
        NOTIFICATION_QUERY_KEY_MAP.put(82, "eventId:teamId");
        NOTIFICATION_QUERY_KEY_MAP.put(106, "eventId:teamId");
        NOTIFICATION_QUERY_KEY_MAP.put(107, "eventId:teamId");
        NOTIFICATION_QUERY_KEY_MAP.put(108, "eventId:teamId");
        NOTIFICATION_QUERY_KEY_MAP.put(109, "eventId:teamId");
        NOTIFICATION_QUERY_KEY_MAP.put(110, "eventId:teamId");

        NOTIFICATION_QUERY_KEY_MAP.put(83, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(84, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(85, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(86, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(87, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(88, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(89, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(90, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(91, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(92, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(93, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(94, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(95, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(96, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(97, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(98, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(99, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(100, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(101, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(102, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(103, "eventId");

        NOTIFICATION_QUERY_KEY_MAP.put(104,
                "requesterOnlineId");
        NOTIFICATION_QUERY_KEY_MAP.put(105,
                "requesterOnlineId");

        NOTIFICATION_QUERY_KEY_MAP.put(112, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(113, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(114, "eventId");

        NOTIFICATION_QUERY_KEY_MAP.put(116, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(117, "eventId");
        NOTIFICATION_QUERY_KEY_MAP.put(118, "eventId");
    }

    /**
     * Returns false only when setIcon throws. A push rejected by validation still returns true, so
     * the result does not tell callers whether anything was shown. The flags are worked out first,
     * then the intent, style and builder; the validation gate comes last and decides whether to
     * post.
     */
    boolean showNotification(FcmInformation fcmInformation) {
        LogUtils.d(TAG, "showNotification");

        // GCMからのJSONのmessageを表示する

        // 各種設定の取得
        int defaults = 0;
        // Stays 0 when sound is off, when the payload names no sound, or when getIdentifier finds
        // no raw resource by that name. The branches below treat 0 as the signal to use the
        // default sound.
        int soundId = 0;

        FcmSetting fcmSetting = new FcmSetting();
        // サウンドが有効の場合。
        if (fcmSetting.getSettings(mContext, "PUSH_ACTION_SOUND")) {
            // 通知サウンドを鳴らす。
            if (fcmInformation.getSound() != null) {
                soundId = mContext.getResources().getIdentifier(fcmInformation.getSound(),
                        "raw", mContext.getPackageName());
            }

            // サウンドリソースがない場合。デフォルトサウンドを流す。
            // R.raw.xxx_notification
            // xxx_notificationファイルが存在しない場合。
            // PUSHパラメータに不正なサウンド指示が来た場合。
            if (soundId == 0) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                // A bundled sound was found, so the default-sound flag is kept clear and the
                // custom URI set further down is the only sound requested.
                defaults &= ~Notification.DEFAULT_SOUND;
            }
        }
        // バイブを有効にする場合
        if (fcmSetting.getSettings(mContext, "PUSH_ACTION_VIBRATION")) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        // LEDを有効にする場合
        if (fcmSetting.getSettings(mContext, "PUSH_ACTION_LED")) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }

        // Tapping opens TopActivity with the whole payload as a bundle extra. SINGLE_TOP lets an
        // instance already on top receive the intent in onNewIntent instead of having a second
        // copy stacked on it.
        Intent notificationIntent = new Intent(mContext, TopActivity.class);
        notificationIntent.setData(Uri.parse("scepsapp://notification"));
        notificationIntent.putExtra("com.draratro.sie.tesseract.notification.module.INTENT_EXTRAS",
                fcmInformation.toBundle());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(fcmInformation.getMessage());
        bigStyle.setBigContentTitle(mContext.getString(R.string.app_name));

        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentTitle(mContext.getString(R.string.app_name));
        builder.setStyle(bigStyle);
        builder.setTicker(fcmInformation.getMessage());
        builder.setContentText(fcmInformation.getMessage());
        builder.setAutoCancel(true);
        // 同じ通知IDのものはまとめられる。
        builder.setGroup(String.valueOf(fcmInformation.getNotificationId()));
        builder.setGroupSummary(true);

        builder.setDefaults(defaults);
        // The payload also goes into the notification extras; dismissNotificationOverM later
        // rebuilds an FcmInformation from each posted notification to compare rnIds.
        builder.setExtras(fcmInformation.toBundle());

        if (soundId != 0) {
            Uri uri = Uri.parse(
                    "android.resource://" + mContext.getPackageName() + "/" + soundId);
            builder.setSound(uri, AudioManager.STREAM_NOTIFICATION);
        }

        if (validation(fcmInformation)) {
            // A new request code for each notification keeps the PendingIntents apart. If one code
            // were reused with FLAG_UPDATE_CURRENT, the extras of earlier notifications' intents
            // would be replaced, and tapping an older notification would open the newest payload.
            builder.setContentIntent(PendingIntent.getActivity(mContext,
                    getPendingIntentId(mContext), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            try {
                setIcon(builder, fcmInformation);
            } catch (IOException e) {
                LogUtils.e(TAG, e.getClass() + ":" + e.getMessage());
                return false;
            }

            // Tag and ID together identify the posted notification. A later push with the same tag
            // and group ID replaces the earlier one instead of adding another; for example, IDs
            // 10, 11 and 12 for the same eventId end up as one entry.
            String tag = getTag(fcmInformation.getNotificationId(), fcmInformation.getParams());
            int gid = getGroupId(fcmInformation.getNotificationId());
            NotificationManager manager = (NotificationManager) mContext.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(tag, gid, builder.build());
        } else {
            LogUtils.d(TAG, "nm#notification_creation ignored");
        }
        return true;
    }

    /**
     * On Android O and later the channel must exist before a notification built with its ID can
     * show. Older versions ignore the ID, so the builder is created the same way on all versions.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder;

        if(BuildCompat.isAtLeastO()) {
            // Android O以降
            // NotificationChannelを作成
            createDefaultNotificationChannel();
        }
        builder = new NotificationCompat.Builder(mContext, "default_notification_channel");
        return builder;
    }

    /**
     * NotificationChannelを作成
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createDefaultNotificationChannel() {
        // Android 8.0 以上では通知を表示するのにNotificationChannelの作成が必須

        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Must match the ID passed to the builder in getNotificationBuilder. Otherwise
        // notifications on O and later would be posted to a channel that was never registered.
        String channelId = "default_notification_channel";
        String channelName = mContext.getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Sets the status-bar icon and its accent colour from app resources.
     */
    private void setIcon(NotificationCompat.Builder builder, FcmInformation fcmInfo)
            throws IOException {
        builder.setSmallIcon(R.mipmap.ic_stat);
        builder.setColor(ContextCompat.getColor(mContext, R.color.gcm_icon_color));
    }


    /**
     * 通知表示するかどうかを検証する。
     *
     * @param fcmInformation GCMからのJSONパース済み情報
     * @return 判定結果
     */
    private boolean validation(FcmInformation fcmInformation) {
        // The checks stop at the first failure, in this order: suppression of message
        // notifications (ID 1) when the install check is true, the notice switch, stored
        // registration info, account matching, and external account updates.
        FcmSetting fcmSetting = new FcmSetting();

        // messageアプリがインストールされていたらメッセージ通知は表示しない。
        if (fcmInformation.getNotificationId() == 1
                && fcmSetting.getSettings(mContext, "MSG_APP_INSTALLED")) {
            LogUtils.d(TAG, "message is installed. ignore");
            return false;
        }

        if (!fcmSetting.getSettings(mContext, "PUSH_ACTION_NOTICE")) {
            // 通知表示設定がオフの場合。
            LogUtils.d(TAG, "setting is off. ignore.");
            return false;
        }

        // プログラム起動中にsigninしている場合ケース等を考慮し、
        // ここで永続領域から登録済みのトークンとオンラインIDを取得する。
        String registerInfo = PersistentInfo.INSTANCE.getPersistentData(mContext, null,
                "PSAN_REGISTER_INFO");
        // ユーザー登録が行なわれていない場合。nullが返却される
        if (registerInfo == null) {
            // No stored registration means this device never registered, so no push is shown.
            return false;
        }

        String onlineId = "";
        String regId = "";
        try {
            // getString throws when onlineId or token is missing, and the catch then rejects the
            // push. Both fields are therefore required, and an empty value for either is rejected
            // below.
            JSONObject json = new JSONObject(registerInfo);
            onlineId = json.getString("onlineId");
            regId = json.getString("token");
        } catch (JSONException e) {
            return false;
        }
        if (regId.isEmpty()) {
            LogUtils.d(TAG, "regId is invalid. ignore.");
            return false;
        }
        if (onlineId.isEmpty()) {
            LogUtils.d(TAG, "no current user. ignore.");
            return false;
        }

        SigninUserUtil signinUserUtil = new SigninUserUtil(mContext.getContentResolver());
        // This is the account signed in to the app right now, read through the content resolver;
        // the onlineId above is the one stored at registration.
        String appOnlineId = signinUserUtil.getOnlineId();
        if (TextUtils.isEmpty(appOnlineId)) {
            return false;
        }

        // A payload without a target online ID skips both comparisons. A payload with a target
        // must equal both the registered ID and the signed-in ID; for example, target A with
        // registered A but signed-in B is dropped.
        if (fcmInformation.getOnlineId() != null) {
            // 通知に対象オンラインIDが指定されている場合
            if (!fcmInformation.getOnlineId().equals(onlineId)) {
                // アカウントIDが異なる場合は、表示しない。
                LogUtils.d(TAG, "target onlineId is unmatch(" + onlineId + "):("
                        + fcmInformation.getOnlineId() + ")");
                return false;
            }
            if (!appOnlineId.equals(fcmInformation.getOnlineId())) {
                LogUtils.d(TAG, "signin account updated. ignore.");
                return false;
            }
        }

        // 外部アプリによるアカウント更新が実施されている場合は、
        // 通知を表示しない。
        if (SsoStateManager.getInstance().isAccountUpdatedByExternalApp(mContext)) {
            return false;
        }
        return true;
    }
    /**
     * Keeps a counter in preferences that starts from Integer.MIN_VALUE when unset. The first call
     * returns MIN_VALUE + 1 and the next MIN_VALUE + 2. After MAX_VALUE, Java int arithmetic wraps
     * back to MIN_VALUE.
     */
    private static int getPendingIntentId(Context context) {
        SharedPreferences pref = FcmConstantsUtil.getFcmPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        int count = pref.getInt("pendigIntentId",
                Integer.MIN_VALUE) + 1;
        edit.putInt("pendigIntentId", count);
        edit.commit();
        LogUtils.d(TAG, "getPendingIntentId:" + count);
        return count;
    }


    /**
     * 通知タグを取得する。
     *
     * @param notificationId 通知ID
     * @param params         通知パラメータ
     * @return 通知タグ
     */
    private static String getTag(int notificationId, String params) {
        // Each key is read with optString, so a missing key adds an empty segment: ID 75 with
        // {"eventId":"e1"} gives "e1:". Malformed params JSON is logged and also gives an empty
        // tag.
        try {
            String query = NOTIFICATION_QUERY_KEY_MAP.get(notificationId);
            // A null query covers both IDs mapped to null and IDs absent from the map, such as 13.
            if (query == null || params == null) {
                return "";
            }
            // 「:」区切りで複数キーを指定可能。複数キーを組み合わせたものを通知タグとして扱う。
            String[] splits = query.split(":");
            JSONObject json = new JSONObject(params);
            StringBuilder sb = new StringBuilder();
            for (String key : splits) {
                // The separator goes before every segment except the first, so n keys give n-1
                // colons even when the values are empty.
                if (sb.length() != 0) {
                    sb.append(":");
                }
                if (key != null) {
                    sb.append(json.optString(key, ""));
                }
            }
            return sb.toString();
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getClass() + ":" + e.getMessage());
        }
        return "";
    }

    /**
     * 通知ステータスバーからメッセージを非表示とする。
     *
     * @param fcmInformation プッシュ情報
     */
    public void dismissNotification(FcmInformation fcmInformation) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // getActiveNotifications exists only from API 23, so on older devices posted notifications
        // are left as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        dismissNotificationOverM(notificationManager, fcmInformation);
    }

    @TargetApi(23)
    public void dismissNotificationOverM(NotificationManager notificationManager,
                                         FcmInformation fcmInformation) {
        // Cancels every active notification whose rebuilt rnId equals the given one. Each is
        // cancelled by its own tag and ID, so exactly the posted entry is removed.
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : notifications) {
            Notification current = notification.getNotification();
            try {
                FcmInformation existing = FcmInformation.fromNotification(current);
                // A request without an rnId matches nothing, so nothing is cancelled.
                if (fcmInformation.getRnId() == null) {
                    continue;
                }

                if (existing.getRnId() == null) {
                    continue;
                }

                if (fcmInformation.getRnId().equals(existing.getRnId())) {
                    notificationManager.cancel(notification.getTag(), notification.getId());
                }
            } catch (NumberFormatException e) {
                LogUtils.d(TAG, "Unable to parse NID from notification payload, skipping.");
            }
        }
    }

    /**
     * 通知IDごとのグループIDを取得する。
     *
     * @param notificationId 通知ID
     * @return 通知グループID
     */
    private static int getGroupId(int notificationId) {
        // Folds related notification IDs onto one shared notify ID; for example, 36 becomes 35 and
        // 113 becomes 47. Any ID not listed, such as 13, keeps its own value. Together with the
        // tag, this decides which pushes replace each other.
        switch (notificationId) {
            case 10:
            case 11:
            case 12:
                return 10;
            case 35:
            case 36:
            case 37:
            case 40:
                return 35;
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
                return 38;
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 112:
            case 113:
            case 114:
                return 47;
            case 73:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 83:
            case 84:
            case 86:
            case 99:
                return 73;
            case 75:
            case 81:
            case 82:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 116:
            case 117:
            case 118:
                return 75;
            case 85:
            case 98:
                return 85;
            default:
                return notificationId;
        }
    }
}
