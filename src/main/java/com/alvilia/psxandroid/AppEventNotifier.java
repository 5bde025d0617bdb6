package com.alvilia.psxandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** The app's restart (CustomApplication.restart), told to the screens registered, which then close. */
public class AppEventNotifier {

    private static final String ACTION_APP_FINISH = "com.alvilia.psxandroid.ACTION_APP_FINISH";

    private BroadcastReceiver receiver;

    public static void notifyRestart(Context context) {
        context.sendBroadcast(new Intent(ACTION_APP_FINISH).setPackage(context.getPackageName()));
    }

    public void register(Context context, final AppFinishListener listener) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onAppFinishEventNotify();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ACTION_APP_FINISH), Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregister(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
