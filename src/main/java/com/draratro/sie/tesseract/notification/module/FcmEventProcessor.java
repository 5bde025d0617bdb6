/*
 * Singleton that drains the encrypted event queue kept by FcmEventPreference and runs a handler
 * for each action name. Each change to the queue triggers processCachedEvents, which reads every
 * entry, parses its JSON action and payload, and posts the work to a dedicated worker thread.
 * There the handler runs its foreground form on the main thread when a DeviceEventEmitter is set,
 * and its background form on the worker thread otherwise. An entry is removed only when its
 * handler returns true. initialize must be called before any processing.
 */
package com.draratro.sie.tesseract.notification.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.draratro.sie.tesseract.notification.event.DeviceEventEmitter;
import com.draratro.sie.tesseract.notification.event.FcmEvent;
import com.draratro.sie.tesseract.notification.event.FcmEventPreference;
import com.draratro.sie.tesseract.notification.util.FcmUtils;
import com.draratro.sie.react.util.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum FcmEventProcessor {
    INSTANCE;

    private static final String TAG = FcmEventProcessor.class.getSimpleName();
    private Context mContext;
    private Handler mMainHandler;
    private Handler mWorkerHandler;
    private HandlerThread mHandlerThread;
    private FcmEventPreference mEventPerference;
    private DeviceEventEmitter mEventEmitter;

    /**
     * Filled once in the static block; an action missing from it is never handled, and its queue
     * entry stays stored.
     */
    private static final Map<String, ActionRunnable> EVENT_ACTION_MAP = new HashMap<>();

    public void initialize(Context context) {

        mContext = context;

        mEventPerference = new FcmEventPreference(mContext);
        // Storing a queue entry (or registerListener's start-up call with key "") reprocesses the
        // whole queue; removing one does not.
        mEventPerference.registerListener(mOnSharedPreferenceChangeListener);


        mMainHandler = new Handler(mContext.getMainLooper());
        // One background thread named fcmworker runs every handler lookup and every background
        // action, in post order.
        mHandlerThread = new HandlerThread("fcmworker");
        mHandlerThread.start();
        mWorkerHandler = new Handler(mHandlerThread.getLooper());
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * While an emitter is set, actions take the foreground path; deleteEmitter switches them back
     * to the background path.
     */
    public void setEmitter(DeviceEventEmitter eventEmitter) {
        mEventEmitter = eventEmitter;
    }

    public void deleteEmitter() {
        mEventEmitter = null;
    }

    private DeviceEventEmitter getEmitter() {
        return mEventEmitter;
    }

    // プリファレンスが変更された時にキャッシュ済みのイベントを処理する
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            LogUtils.d(TAG, "onSharedPreferenceChanged");
            // A removal: the other entries are already posted.
            if (key != null && !key.isEmpty() && !sharedPreferences.contains(key)) {
                return;
            }
            // Each pass posts every entry still stored, including ones posted earlier whose
            // handler kept them, so a handler may see the same entry more than once.
            processCachedEvents();
        }
    };


    public void processCachedEvents() {
        // Entries come back in key order, and the single worker thread runs the posts in that
        // order.
        List<Pair<String, String>> events = mEventPerference.getAll();
        for (Pair<String, String> event : events) {
            try {
                // An entry looks like {"action":"ACTION_TOKEN_REFRESHED"}; invalid JSON or a
                // missing action skips the entry, which stays stored.
                JSONObject object = new JSONObject(event.second);
                String action = object.getString("action");
                // A missing payload becomes an empty string.
                String payload = object.optString("payload");
                processEvent(getContext(), event.first, action, payload);
            } catch (JSONException e) {}
        }
    }

    private void processEvent(final Context context,
                              final String preferenceKey,
                              final String action,
                              final String payload) {
        LogUtils.d(TAG, "processEvent:" + action);
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "onProcessEventReceived#run");
                final ActionRunnable runnable = EVENT_ACTION_MAP.get(action);
                if (runnable != null) {
                    // The emitter is read once here, so the choice between foreground and
                    // background is fixed now, even if deleteEmitter runs before the main-thread
                    // post executes.
                    final DeviceEventEmitter emitter = getEmitter();
                    if (emitter != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Foreground actions run on the main thread; a true result deletes
                                // the entry by its timestamp key.
                                if (runnable.onForegroundAction(context, payload, emitter)) {
                                    mEventPerference.remove(preferenceKey);
                                }
                            }
                        });
                    } else {
                        // Without an emitter, the background action runs directly on the worker
                        // thread.
                        if (runnable.onBackgroundAction(context, payload)) {
                            mEventPerference.remove(preferenceKey);
                        }
                    }
                }
            }
        });
    }


    /**
     * Each action has a foreground form that may emit to JavaScript and a background form; true
     * means the entry is finished and can be deleted.
     */
    private interface ActionRunnable {
        boolean onForegroundAction(final Context context, final String payload, final DeviceEventEmitter eventEmitter);
        boolean onBackgroundAction(final Context context, final String payload);
    }

    static {
        EVENT_ACTION_MAP.put("ACTION_MESSAGE_RECEIVED", new ActionRunnable() {
            @Override
            public boolean onForegroundAction(Context context, String payload, DeviceEventEmitter eventEmitter) {
                // 通知設定を参照し、通知OFFの場合は処理しない
                boolean setting = new FcmSetting().getSettings(context, "PUSH_ACTION_NOTICE");
                if (setting) {
                    // FCM通知を受け取った際に発行されるイベントに変換
                    RemoteMessage message = FcmUtils.string2Parcelable(RemoteMessage.class, payload);
                    FcmEvent event = new FcmEvent("FCM_EVENT_MESSAGE_RECEIVED", message);
                    eventEmitter.emit(event);
                } else {
                    LogUtils.d(TAG, "setting is off. ignore.");
                }
                // Returns true even when the setting is off, so the entry is dropped without
                // emitting anything.
                return true;
            }

            @Override
            public boolean onBackgroundAction(Context context, String payload) {
                // バックグラウンドの時には、OSへの通知を削除または作成します。
                FcmInformation info = FcmInformation.fromPayload(context, payload);
                NotificationCreator creator = new NotificationCreator(context);
                // A delete action takes priority; otherwise a notification is shown only when it
                // has a nonzero id and a non-empty online id.
                if (info.hasDeleteAction()) {
                    creator.dismissNotification(info);
                } else if (info.canShowNotification()){
                    creator.showNotification(info);
                }
                return true;
            }
        });

        EVENT_ACTION_MAP.put("ACTION_TOKEN_REFRESHED", new ActionRunnable() {
            @Override
            public boolean onForegroundAction(Context context, String payload, DeviceEventEmitter eventEmitter) {
                FcmEvent event = new FcmEvent("FCM_EVENT_TOKEN_REFRESHED");
                WritableMap map = Arguments.createMap();
                // The token is read at emit time rather than taken from the payload.
                map.putString("token", FirebaseInstanceId.getInstance().getToken());
                event.appendPayload(map);
                eventEmitter.emit(event);
                return true;
            }

            @Override
            public boolean onBackgroundAction(Context context, String payload) {
                // バックグランウンドの時は特になし。
                // イベントは削除せずに残す。
                return false;
            }
        });
    }
}
