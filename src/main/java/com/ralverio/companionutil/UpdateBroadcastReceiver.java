/*
 * Starts AccountChangeWatchService whenever a broadcast is received, after logging the broadcast's
 * action. Every delivered intent starts the service, whatever its action.
 */
package com.ralverio.companionutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvilia.psxandroid.util.Logger;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = UpdateBroadcastReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info(LOG_TAG, "onReceive: " + action);
        context.startService(new Intent(context, AccountChangeWatchService.class));
    }
}
