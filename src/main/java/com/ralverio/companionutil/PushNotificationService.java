/*
 * Handles account intents sent to the app: account-changed and account-removed actions record that
 * an account update is pending and notify the app, while account-added is ignored. Each start is
 * handled at once, after which the service asks to stop.
 */
package com.ralverio.companionutil;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alvilia.psxandroid.gcm.AccountStore;
import com.alvilia.psxandroid.util.AccountUtil;
import com.alvilia.psxandroid.util.AppLog;

public class PushNotificationService extends Service {
    private static final String logTag = PushNotificationService.class.getSimpleName();

    @Override
    public void onCreate() {
        AppLog.debug(logTag, "onCreate");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AppLog.debug(logTag, "onStartCommand:" + startId);
        // Actions are matched by suffix, so any action ending in one of these names counts.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            final Context context = getApplicationContext();
            if (action.endsWith("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED")) {
                // nothing to do when an account is added
            } else if (action.endsWith("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED")) {
                markAccountUpdated(context);
            } else if (action.endsWith("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED")) {
                markAccountUpdated(context);
            }
        }
        // stopSelf(startId) stops the service only when this is its most recent start, so a later
        // start is not cut short.
        stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns null, so clients cannot bind; the service works only through started intents.
        return null;
    }

    @Override
    public void onDestroy() {
        AppLog.debug(logTag, "onDestroy");
    }

    private void markAccountUpdated(final Context context) {
        // While an update is already pending, further changes or removals store nothing and send
        // no notice.
        if (!AccountUtil.isAccountUpdatePending(context)) {
            AccountStore.storeAccountUpdated(context, true);
            AppLog.info(logTag, "storeAccountUpdated(true)");
            AccountStore.notifyAccountUpdated(context);
        }
    }
}
