/*
 * WorkManager worker that moves incoming FCM actions into the FcmEventPreference queue for later
 * processing. Callers build its input with createData. doWork reads the action and picks a handler
 * from the static map, or the default handler. The handler pushes a compact JSON entry holding the
 * action and, for the default, the payload. Storing the entry notifies any listener registered on
 * that preference file, such as the one FcmEventProcessor adds. doWork reports success whether or
 * not the push worked.
 */
package com.draratro.sie.tesseract.notification.module;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.draratro.sie.tesseract.notification.event.FcmEventPreference;
import com.draratro.sie.react.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FCMデータメッセージ処理を行うワーカークラス
 */

public class FcmEventWorker extends Worker {

    private static final String TAG = "FcmEventWorker";
    private static final Map<String, ActionRunnable> FCM_EVENT_SERVICE_ACTION_MAP = new HashMap<>();
    private static final ActionRunnable DEFAULT_ACTION_RUNNABLE;
    private FcmEventPreference mEventPreference;

    /**
     * The payload key is left out when payload is null or empty, so readers then get null for it.
     */
    public static Data createData(String action, String payload) {

        LogUtils.d(TAG, "createData:" + action);

        Data.Builder builder = new Data.Builder();
        builder.putString("action", action);

        if (!TextUtils.isEmpty(payload)) {
            builder.putString("payload", payload);
        }
        return builder.build();
    }

    /**
     * DataからJSONObjectを生成する
     * @param data
     * @return
     * @throws JSONException
     */
    private static JSONObject fromData2JSONObject(Data data) throws JSONException {
        // Keys absent from the data are left out; null data yields an empty object {}.
        JSONObject object = new JSONObject();
        if (data != null) {
            String action = data.getString("action");
            String payload = data.getString("payload");
            if (action != null) {
                object.put("action", action);
            }
            if (payload != null) {
                object.put("payload", payload);
            }
        }
        return object;
    }

    /**
     * イベントフレームワークを介して実行する処理の一種
     */
    private interface ActionRunnable {
        /**
         * すべての処理のエントリポイント
         * @param data
         * @param eventPreference
         * @return true:処理を成功した false:処理を行わなかった
         */
        boolean run(Data data, FcmEventPreference eventPreference);
    }

    /**
     * イベント名からイベント処理用のメソッドを取得する
     * @param eventName イベント名
     * @return アクションの詳細定義 or 指定したイベントが存在しない場合にはデフォルト動作
     */
    private static ActionRunnable getActionFromName(String eventName) {
        // Any action not in the map, such as ACTION_MESSAGE_RECEIVED, falls back to
        // DEFAULT_ACTION_RUNNABLE, which stores action and payload unchanged.
        ActionRunnable runnable = FCM_EVENT_SERVICE_ACTION_MAP.get(eventName);
        if (runnable != null) {
            return runnable;
        }
        return DEFAULT_ACTION_RUNNABLE;
    }

    public FcmEventWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        LogUtils.d(TAG, "constructor");
    }

    private FcmEventPreference getEventPreference() {
        return mEventPreference;
    }

    @Override
    public Worker.Result doWork() {

        LogUtils.d(TAG, "doWork");

        // プリファレンスの初期化
        mEventPreference = new FcmEventPreference(getApplicationContext());

        try {
            String action = getInputData().getString("action");
            LogUtils.d(TAG, "doWork" + action + "#call");
            if (action != null) {
                ActionRunnable runnable = getActionFromName(action);
                // The handler's boolean result is not used.
                runnable.run(getInputData(), getEventPreference());
            } else {
                // A missing action is raised as an exception so that the same catch logs it along
                // with other failures.
                throw new Exception("Data is dispatched with empty action");
            }

        } catch (Exception e) {
            LogUtils.w(TAG, "doWork", e);
        }
        // Success is reported in every case, so WorkManager does not retry even when storing
        // failed.
        return Result.success();
    }

    static {

        // イベントフレームワーク処理用関数を定義する場所
        // 処理を使用する時はアクションの名前を指定して登録しておくこと


        // トークン再発行時に呼び出される
        FCM_EVENT_SERVICE_ACTION_MAP.put("ACTION_TOKEN_REFRESHED", new ActionRunnable() {
            @Override
            public boolean run(Data data, FcmEventPreference eventPreference) {
                String action = data.getString("action");
                LogUtils.d(TAG, action + "#call");
                try {
                    // 次回のアプリ起動時にトークン再発行の処理が行われるように
                    JSONObject object = new JSONObject();
                    object.put("action", action);
                    // toString(0) produces compact JSON without indentation.
                    eventPreference.push(object.toString(0));
                    preCreateJsProcess();
                    return true;
                } catch (JSONException e) {
                    LogUtils.w(TAG, action + "#call");
                }
                return false;
            }
        });

        // デフォルトのイベント処理用(アクションが未定義の場合に呼び出される)
        DEFAULT_ACTION_RUNNABLE = new ActionRunnable() {
            @Override
            public boolean run(Data data, FcmEventPreference eventPreference) {
                String action = data.getString("action");
                LogUtils.d(TAG, action + "#call");
                try {
                    // Stores action and payload as given, e.g.
                    // {"action":"ACTION_MESSAGE_RECEIVED","payload":"..."}.
                    eventPreference.push(fromData2JSONObject(data).toString(0));
                    preCreateJsProcess();
                    return true;
                } catch (JSONException e) {
                    LogUtils.w(TAG, action + "#call", e);
                }
                return false;
            }
        };
    }

    private static void preCreateJsProcess() {
    }
}
