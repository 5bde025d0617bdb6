/*
 * Forwards qualifying account broadcasts to AccountChangeWatchService. When
 * AnalyticsTracker.isAccountEvent accepts the extras, the received intent is pointed at that
 * service in this app's package and started, keeping the action and extras the service dispatches
 * on.
 */
package com.ralverio.companionutil;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralverio.companionutil.account.AnalyticsTracker;

public class AccountChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }

    private void handleIntent(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (AnalyticsTracker.isAccountEvent(extras)) {
            intent.setComponent(new ComponentName(context.getPackageName(), AccountChangeWatchService.class.getName()));
            context.startService(intent);
        }
    }
}
