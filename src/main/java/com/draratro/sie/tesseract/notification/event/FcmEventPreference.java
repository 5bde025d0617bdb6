/*
 * Keeps a persistent queue of pending event strings in a private SharedPreferences file. push
 * encrypts each value and stores it under the current time in milliseconds, getAll decrypts every
 * entry back in key order, and remove deletes one entry by key. All three lock on the instance.
 * registerListener lets a caller react to changes, and when entries already exist it adds one
 * extra call on the main thread.
 */
package com.draratro.sie.tesseract.notification.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Pair;

import com.draratro.sie.tesseract.notification.util.AESObfuscator;
import com.draratro.sie.tesseract.notification.util.Obfuscator;
import com.draratro.sie.react.util.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class FcmEventPreference {

    private static final String TAG = "FcmEventPreference";
    private final Context mContext;
    private final Handler mHandler;
    /**
     * Encrypts values in push and decrypts them in getAll; any failure there is logged and that
     * value is skipped.
     */
    private final Obfuscator mObfuscator;

    // コンストラクタ
    public FcmEventPreference(Context context) {
        mContext = context;
        // Main-looper handler that is used only to post the start-up call in registerListener.
        mHandler = new Handler(mContext.getMainLooper());
        mObfuscator = new AESObfuscator(mContext);
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences("perfer_com.alvilia.psxandroid.fcm_event", Context.MODE_PRIVATE);
    }

    /**
     * データを挿入する
     * @param value 格納するデータ
     */
    public synchronized void push(String value) {

        try {
            SharedPreferences preferences = getPreferences();
            // 現在時刻からキーを生成
            String key = String.valueOf(System.currentTimeMillis());
            String encrypted = mObfuscator.encrypt(value);
            preferences.edit().putString(key, encrypted).apply();
        } catch (GeneralSecurityException e) {
            LogUtils.w(TAG, "push", e);
        }
    }

    /**
     * 指定したキーのデータを削除する
     * @param key 削除するデータのキー
     */
    public synchronized void remove(String key) {
        // Removing a key still notifies registered listeners, and that key is no longer present in
        // the file.
        getPreferences().edit().remove(key).apply();
    }

    /**
     * プリファレンスに保存されたすべてのデータを取得する
     * @return キーと復号済みデータのペアのリスト(キー順)
     */
    public List<Pair<String, String>> getAll() {
        synchronized (FcmEventPreference.this) {
            // 一時的なデータとして保持
            Map<String, ?> allValue = getPreferences().getAll();
            // Keys sort as strings, not numbers: "100" comes before "99", while millisecond keys
            // of equal length sort oldest first.
            SortedSet<String> keys = new TreeSet<>(allValue.keySet());
            List<Pair<String, String>> results = new ArrayList<Pair<String, String>>();
            for (String key : keys) {
                try {
                    // Only numeric keys are accepted; any other key throws here and is logged and
                    // skipped.
                    Long.parseLong(key);
                    Object value = allValue.get(key);
                    if (value instanceof String) {
                        // データの復号
                        String decrypted = mObfuscator.decrypt((String) value);
                        Pair<String, String> pair =
                                new Pair<String, String>(key, decrypted);
                        results.add(pair);
                    }
                } catch (NumberFormatException e) {
                    LogUtils.w(TAG, "push", e);
                } catch (GeneralSecurityException e) {
                    LogUtils.w(TAG, "push", e);
                }
            }
            return results;
        }
    }

    public void registerListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {

        final SharedPreferences preferences = getPreferences();
        // Android keeps these listeners only weakly, so the caller must hold its own reference.
        preferences.registerOnSharedPreferenceChangeListener(listener);

        // 一度なにかしらの値がある場合には
        // この関数が実行された時に一度だけ強制的に通知を行う
        if (preferences.getAll().size() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The empty key names no real entry; FcmEventProcessor's listener treats it as
                    // a request to reprocess everything.
                    listener.onSharedPreferenceChanged(preferences, "");
                }
            });
        }
    }
}
