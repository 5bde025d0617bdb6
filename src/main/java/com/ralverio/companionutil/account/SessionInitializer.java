package com.ralverio.companionutil.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralverio.companionutil.SessionManager;

/**
 * Watches the sign-in app's account broadcasts while a session service runs, and tells its
 * listener: removed, or changed (the extras carry the account's digest "pl1").
 */
public class SessionInitializer {
    private static final String ACTION = "com.draratro.snei.np.android.sso.service.action.";

    public enum Event {
        ACCOUNT_REMOVED, ACCOUNT_CHANGED, ACCOUNT_SIGNED_OUT, INSTANCE_INVALIDATED
    }

    private final Context context;
    private final SessionEventListener listener;
    private int platform;
    private int ssoType;
    private BroadcastReceiver receiver;

    public SessionInitializer(Context context, SessionEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Sets up the library's sign-in session for the app's platform, once per process: the same
     * session the watch of a running session service belongs to.
     */
    public static void initialize(Context context, int platform) {
        SessionManager.getInstance().initialize(platform);
    }

    public void initialize(int platform) {
        this.platform = platform;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                listener.notifyEvent(intent.getAction().endsWith("ACCOUNT_REMOVED") ? Event.ACCOUNT_REMOVED
                        : Event.ACCOUNT_CHANGED, intent.getExtras());
            }
        };
        IntentFilter filter = new IntentFilter(ACTION + "ACCOUNT_REMOVED");
        filter.addAction(ACTION + "ACCOUNT_CHANGED");
        context.registerReceiver(receiver, filter, "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST", null,
                Context.RECEIVER_EXPORTED);
    }

    public void terminate() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void setSsoType(int ssoType) {
        this.ssoType = ssoType;
    }
}
