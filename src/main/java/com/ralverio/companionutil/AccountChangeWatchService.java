/*
 * Reacts to the account-added, account-removed and account-changed actions that
 * AccountChangeReceiver forwards, and records a change as an "account_updated" flag in private
 * shared preferences, read back through isAccountUpdated. Removal always sets the flag, deletes
 * data through ProviderHelper and clears GcmPreferences. Added and changed set the flag only when
 * the app is not signed in or the broadcast did not come from this app's uid, and changed then
 * also clears GcmPreferences. Each start request is handled synchronously and then stopped by its
 * startId.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.alvilia.psxandroid.gcm.GcmPreferences;
import com.alvilia.psxandroid.provider.ProviderHelper;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;

public class AccountChangeWatchService extends Service {

    private static final String TAG = AccountChangeWatchService.class.getSimpleName();

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand:" + startId);
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                dispatchAction(getApplicationContext(), action, intent.getExtras());
            }
        }
        // Stopping by startId ends the service only when no newer start request is pending, so a
        // broadcast arriving meanwhile is still delivered.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    private void dispatchAction(Context context, String action, Bundle extras) {
        switch (action) {
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED":
                // An add reported while signed in and from this app's own uid is the only case
                // left unflagged.
                if (!AppUtils.isSignedIn(context) || !isCallerSelf(extras)) {
                    setAccountUpdated(context, true);
                }
                break;
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED":
                new ProviderHelper(getContentResolver()).delete((String) null);
                setAccountUpdated(context, true);
                GcmPreferences.clear(context);
                break;
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED":
                if (!AppUtils.isSignedIn(context) || !isCallerSelf(extras)) {
                    setAccountUpdated(context, true);
                    GcmPreferences.clear(context);
                }
                break;
        }
    }

    /**
     * Compares the "callerUid" extra with this app's uid, and a missing extra reads as -1, which
     * counts as not self. If reading throws, for instance when extras is null, the error is logged
     * and true is returned.
     */
    private boolean isCallerSelf(Bundle extras) {
        boolean isSelf = true;
        try {
            final int callerUid = extras.getInt("callerUid", -1);
            Logger.debug(TAG, "callerUid:" + callerUid + " myUid:" + getApplicationInfo().uid);
            isSelf = callerUid == getApplicationInfo().uid && callerUid != -1;
        } catch (Exception e) {
            Logger.error(TAG, e.getClass() + ":" + e.getMessage());
        }
        return isSelf;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("perfer_com.alvilia.psxandroid.account", Context.MODE_PRIVATE);
    }

    public static boolean isAccountUpdated(Context context) {
        return getPrefs(context).getBoolean("account_updated", false);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setAccountUpdated(Context context, boolean updated) {
        Logger.info(TAG, "storeAccountUpdated:" + updated);
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("account_updated", updated);
        // commit writes synchronously, so the flag is stored before onStartCommand goes on to
        // stopSelf.
        editor.commit();
    }

}
