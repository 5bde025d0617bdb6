/*
 * Stores the user's push notification switches in one private SharedPreferences file and reads
 * them back with a default for each key. getSettings and setSettings accept the same fixed action
 * keys. getAllSettings gathers the four display switches into a React Native map for the
 * JavaScript side. removeSetting deletes a key so that its default applies again.
 */
package com.draratro.sie.tesseract.notification.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.tesseract.notification.util.AppUtil;
import com.draratro.sie.react.util.LogUtils;
import com.draratro.sie.tesseract.util.PackageInstallStateChecker;

public class FcmSetting {
    private static final String TAG = FcmSetting.class.getSimpleName();

    /**
     * Each value comes through getSettings, so the map shows the same defaults and vibrator rule
     * as a single read.
     */
    public WritableMap getAllSettings(Context ctx) {
        SharedPreferences pref = getPreferences(ctx);
        WritableMap map = Arguments.createMap();
        map.putBoolean("PUSH_ACTION_NOTICE",
            getSettings(ctx, "PUSH_ACTION_NOTICE"));
        map.putBoolean("PUSH_ACTION_VIBRATION",
            getSettings(ctx, "PUSH_ACTION_VIBRATION"));
        map.putBoolean("PUSH_ACTION_LED",
            getSettings(ctx, "PUSH_ACTION_LED"));
        map.putBoolean("PUSH_ACTION_SOUND",
            getSettings(ctx, "PUSH_ACTION_SOUND"));
        return map;
    }

    /**
     * Any key it does not know is logged and returns false. Unset display keys default to true,
     * except vibration, which defaults to true only when the device has a vibrator; a device
     * without one reports false.
     */
    public boolean getSettings(Context ctx, String action) {
        SharedPreferences pref = getPreferences(ctx);
        Boolean ret = false;

        if (action.equals("PUSH_ACTION_NOTICE")) {
            // 通知表示を有効にする場合
            ret = pref.getBoolean(action, true);
        } else if (action.equals("PUSH_ACTION_VIBRATION")) {
            // バイブを有効にする場合
            ret = (AppUtil.hasVibrator(ctx)) ? pref.getBoolean(action, true)
                : pref.getBoolean(action, false);
        } else if (action.equals("PUSH_ACTION_LED")) {
            // LEDを有効にする場合
            ret = pref.getBoolean(action, true);
        } else if (action.equals("PUSH_ACTION_SOUND")) {
            // サウンドを有効にする場合
            ret = pref.getBoolean(action, true);
        } else if (action.equals("MSG_APP_INSTALLED")) {
            // message stateは常に最新に追従する。
            ret = PackageInstallStateChecker.isInstalled(
                    ctx, "com.ralverio.mobilemessenger");
        } else {
            LogUtils.d(TAG, "error unknown action:" + action);
        }
        return ret;
    }

    /**
     * Writes synchronously with commit, so a read straight afterwards sees the new value. An
     * unknown action is logged and nothing is written.
     */
    public void setSettings(Context ctx, String action, boolean status) {
        SharedPreferences pref = getPreferences(ctx);
        SharedPreferences.Editor edit = pref.edit();

        if (action.equals("PUSH_ACTION_NOTICE")) {
            // 通知表示を有効にする場合
            edit.putBoolean(action, status);
            edit.commit();
        } else if (action.equals("PUSH_ACTION_VIBRATION")) {
            // バイブを有効にする場合
            if (AppUtil.hasVibrator(ctx)) {
                edit.putBoolean(action, status);
            } else {
                // Without a vibrator the requested status is ignored, so the stored value never
                // claims vibration the hardware cannot give.
                edit.putBoolean(action, false);
            }
            edit.commit();
        } else if (action.equals("PUSH_ACTION_LED")) {
            // LEDを有効にする場合
            edit.putBoolean(action, status);
            edit.commit();
        } else if (action.equals("PUSH_ACTION_SOUND")) {
            // サウンドを有効にする場合
            edit.putBoolean(action, status);
            edit.commit();
        } else if (action.equals("MSG_APP_INSTALLED")) {
            edit.putBoolean(action, status);
            edit.commit();
        } else {
            LogUtils.d(TAG, "error unknown action:" + action);
        }
    }

    /**
     * Works for any key, known or not. After removal the next getSettings falls back to its
     * default; for example, the notice switch reads true again.
     */
    public void removeSetting(Context ctx, String action) {
        SharedPreferences pref = getPreferences(ctx);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(action);
        edit.commit();
    }

    /**
     * Every method uses this one file name. Renaming it would leave behind all values users have
     * already saved.
     */
    private SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences("perfer_com.alvilia.psxandroid.gcm_settings", Context.MODE_PRIVATE);
    }
}
