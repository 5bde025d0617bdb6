/*
 * Flattens one FCM notification into the fields used to show or dismiss a system notification. An
 * instance is built either from a RemoteMessage payload string or from a Bundle shaped like the
 * output of toBundle, such as a Notification's extras. The payload path copies the message's data
 * map into a Bundle and reads keys such as NID, OID and loc-key. The message text comes from a
 * string resource named by loc-key and is formatted with the JSON array in loc-args.
 * canShowNotification and hasDeleteAction let callers choose between showing and dismissing.
 */
package com.draratro.sie.tesseract.notification.module;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.alvilia.psxandroid.R;
import com.draratro.sie.tesseract.notification.util.FcmUtils;
import com.draratro.sie.react.util.LogUtils;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCMの通知に関する情報を保持します。
 */
public class FcmInformation {
    private static final String TAG = "FcmInformation";

    /**
     * These defaults remain when the context or payload is null or the message cannot be restored;
     * with id 0, such an instance never passes canShowNotification.
     */
    private int mNotificationId = 0;
    private String mOnlineId = "";
    private String mMessage = "";
    private String mSound = "";
    private String mBadge = null;
    private String mParams = "";
    private String mLocArgs = null;
    private String mAccountId = "";
    private String mAction = "";
    private String mRnId = "";

    /**
     * コンストラクタ
     * @param bundle 生成元となるPUSH通知の情報を含んだ状態のBundle
     */
    public FcmInformation(Bundle bundle) {
        init(bundle);
    }

    public FcmInformation(final Context context, final String payload) {
        init(context, payload);
    }

    public static FcmInformation fromPayload(final Context context, final String payload) {
        return new FcmInformation(context, payload);
    }

    /**
     * Expects extras shaped like the output of toBundle, because init(Bundle) reads those keys.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static FcmInformation fromNotification(Notification from) {
        return new FcmInformation(from.extras);
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public String getOnlineId() {
        return mOnlineId;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getSound() {
        return mSound;
    }

    public String getParams() {
        return mParams;
    }

    public String getRnId() {
        return mRnId;
    }

    public boolean hasDeleteAction() {
        // Case-sensitive: only the exact value delete matches.
        if (mAction != null && mAction.equals("delete")) {
            return true;
        }
        return false;
    }

    public boolean canShowNotification() {
        // An NID such as "abc" is parsed to 0 by extractNotificationId, and that alone blocks
        // showing.
        return (mNotificationId != 0) && (!TextUtils.isEmpty(mOnlineId));
    }

    /**
     * Bundle形式に変換する
     * @return 変換後のBundle
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The id is stored as a string because init(Bundle) parses it back with Integer.parseInt;
        // null fields such as badge are stored as null.
        bundle.putString("NID", Integer.toString(mNotificationId));
        bundle.putString("OID", mOnlineId);
        bundle.putString("loc-key", mMessage);
        bundle.putString("sound", mSound);
        bundle.putString("badge", mBadge);
        bundle.putString("loc-args", mLocArgs);
        bundle.putString("NPARAM", mParams);
        bundle.putString("AID", mAccountId);
        bundle.putString("action", mAction);
        bundle.putString("rnId", mRnId);
        return bundle;
    }

    private void init(final Context context, final String payload) {
        if (context == null || payload == null) {
            return;
        }
        // A payload that cannot be turned back into a RemoteMessage leaves every field at its
        // default.
        RemoteMessage message = FcmUtils.string2Parcelable(RemoteMessage.class, payload);
        if (message == null) {
            return;
        }
        Map<String, String> data = message.getData();

        // Copies the data map into a Bundle, which the extract helpers below read.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        LogUtils.d(TAG, data.toString());

        mNotificationId = extractNotificationId(bundle);
        mOnlineId = extractOnlineId(bundle);
        mSound = extractSound(bundle);
        mBadge = extractBadge(bundle);
        mParams = extractParams(bundle);
        mAccountId = extractAccountId(bundle);
        mAction = extractAction(bundle);
        mRnId = extractRnId(bundle);

        // メッセージに引数がある場合には引数から原文を加工する
        mLocArgs = extractLocArgs(bundle);
        mMessage = extractMessage(context, bundle);
        String[] args = extractArguments(mLocArgs);
        if (args != null) {
            try {
                // With resource text "%1$s liked %2$s" and loc-args ["a","b"], the message becomes
                // "a liked b"; Locale.ENGLISH fixes number formatting, and a format error leaves
                // the text unformatted.
                mMessage = String.format(Locale.ENGLISH, mMessage, args);
            } catch (Exception e) {
                LogUtils.d(TAG, e.getClass() + ":" + e.getMessage());
            }
        }
    }

    private void init(final Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // NID must be present and numeric here; unlike extractNotificationId, this path has no
        // fallback to 0.
        mNotificationId = Integer.parseInt(bundle.getString("NID"));
        mOnlineId = bundle.getString("OID");
        mMessage = bundle.getString("loc-key");
        mSound = bundle.getString("sound");
        mBadge = bundle.getString("badge");
        mLocArgs = bundle.getString("loc-args");
        mParams = bundle.getString("NPARAM");
        mAccountId = bundle.getString("AID");
        mAction = bundle.getString("action");
        mRnId = bundle.getString("rnId");
    }

    private int extractNotificationId(final Bundle bundle) {
        String s = bundle.getString("NID");
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    private String extractOnlineId(final Bundle bundle) {
        return bundle.getString("OID");
    }

    private String extractLocArgs(final Bundle bundle) {
        return bundle.getString("loc-args");
    }

    private String extractMessage(final Context context, final Bundle bundle) {
        String s = bundle.getString("loc-key");
        if (s == null) {
            //テンプレートがない場合は、全てこのメッセージへ変換する
            return context.getResources().getString(R.string.msg_new_notification);
        }
        // loc-key is the name of a string resource in the app package, so a key of msg_x resolves
        // R.string.msg_x.
        int res = context.getResources().getIdentifier(s, "string", context.getPackageName());
        if (res == 0) {
            //テンプレートがない場合は、全てこのメッセージへ変換する
            return context.getResources().getString(R.string.msg_new_notification);
        }
        return context.getResources().getString(res);
    }

    private String[] extractArguments(final String locArgs) {
        String[] args = null;
        if (locArgs == null) {
            return null;
        }
        try {
            // loc-args is a bare JSON array, so it is wrapped in an object to parse it: ["a",1]
            // becomes {"loc-args":["a",1]} and yields {"a","1"}.
            JSONObject object = new JSONObject("{\"loc-args\":" + locArgs + "}");
            JSONArray array = object.getJSONArray("loc-args");
            int length = array.length();
            args = new String[length];
            for (int i = 0; i < length; i++) {
                args[i] = array.getString(i);
            }
        } catch (JSONException e) {
            // When the text is not a JSON array, args stays null and the message is used
            // unformatted.
            LogUtils.d(TAG, "PushNotification loc-args Json error:" + e.getMessage());
        }
        return args;
    }

    private String extractSound(final Bundle bundle) {
        String s = bundle.getString("sound");
        if (s == null) {
            return null;
        }
        // Drops the extension after the last dot: "alert.caf" becomes "alert" and "a.b.wav"
        // becomes "a.b"; a name without a dot is kept as is.
        int lastIndexOfDot = s.lastIndexOf(".");
        if (lastIndexOfDot != -1) {
            s = s.substring(0, lastIndexOfDot);
        }
        return s;
    }

    private String extractBadge(final Bundle bundle) {
        String s = bundle.getString("badge", null);
        if (s == null) {
            return null;
        }
        try {
            // Parsed only to check that the value is an integer; the original string is kept, so
            // "5" stays "5" and "five" becomes null.
            Integer.parseInt(s);
            return s;
        } catch (NumberFormatException e) {
            LogUtils.d(TAG, e.getClass() + ":" + e.getMessage());
            return null;
        }
    }

    private String extractParams(final Bundle bundle) {
        return bundle.getString("NPARAM");
    }

    private String extractAccountId(final Bundle bundle) {
        return bundle.getString("AID");
    }

    private String extractAction(final Bundle bundle) {
        return bundle.getString("action");
    }

    private String extractRnId(final Bundle bundle) {
        return bundle.getString("rnId");
    }
}
