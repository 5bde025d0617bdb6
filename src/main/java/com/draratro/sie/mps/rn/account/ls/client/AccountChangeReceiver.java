/*
 * Forwards every received broadcast to the shared AccountEventStore, which checks the action to
 * decide whether it matters.
 */
package com.draratro.sie.mps.rn.account.ls.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccountChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AccountEventStore.getInstance().dispatchEvent(context, intent);
    }
}
