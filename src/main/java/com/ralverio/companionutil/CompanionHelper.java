/*
 * Binds to the session service when init is called, registers for session results once connected,
 * and turns the events it handles into Handler messages for the screen. A screen calls init, then
 * stop when it should hear nothing more, and release to unregister and unbind. From connection
 * until release, session is non-null and commands go through it.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

/**
 * The second screen's link to the console session (CompanionUtilSessionService): its screen's handler hears 1 once
 * the session is reached, 100 with the SecondScreenStatus of each page-server change (session event 6) and 101 when
 * the console closes the session (event 8). The screen showing the console's page is the client status the
 * console is told (command 30).
 */
public class CompanionHelper implements CompanionUtilResultListener {
    private Activity activity;
    private Handler handler;
    private CompanionUtilSessionManager session;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only for the service's own local binder.
            session = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            session.registerCallback(CompanionHelper.this);
            // Message 1 tells the screen that commands can now be sent.
            notifyScreen(1, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service went away without a release, so commands are skipped until it connects
            // again.
            session = null;
        }
    };

    public void init(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        activity.bindService(new Intent(activity, CompanionUtilSessionService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** The screen's new content is laid out again. */
    public static void refreshLayout(Activity activity) {
        activity.getWindow().getDecorView().requestLayout();
    }

    public void setSecondScreenEnabled(boolean enabled) {
        // The flag is stored even when no session is bound; the console is only told, through
        // command 30, while one is bound.
        SessionManager.getInstance().setActive(enabled);
        if (session != null) {
            session.serviceCommand(30, null);
        }
    }

    /** The console's address, where its page server runs. */
    public String getServerAddress() {
        return HttpdStatusHolder.getInstance().getAddress();
    }

    public boolean isConnected() {
        // Counts as not connected when no session is bound or when command 0 returns an empty
        // answer.
        return session != null && !new CommandResponse(session.serviceCommand(0, null)).isError();
    }

    /** The screen ends: it hears nothing more. */
    public void stop() {
        // The binding and the callback stay in place, so release is still needed.
        handler = null;
    }

    public void release() {
        handler = null;
        if (session != null) {
            // Unregistered before unbinding, so the service no longer calls this object.
            session.unregisterCallback(this);
            session = null;
        }
        if (activity != null) {
            // Only unbinds while activity is set, so a second release does nothing.
            activity.unbindService(connection);
            activity = null;
        }
    }

    private void notifyScreen(int what, Object data) {
        // Copied to a local so a stop on another thread between the check and the send can't null
        // it.
        Handler target = handler;
        if (target != null) {
            target.obtainMessage(what, data).sendToTarget();
        }
    }

    @Override
    public void onResultReady(int event, Object data) {
        if (event == 6) {
            // Event 6's data must be an HttpdStatusResult; anything else throws ClassCastException
            // here.
            notifyScreen(100, SecondScreenStatus.of((HttpdStatusResult) data));
        } else if (event == 8) {
            notifyScreen(101, null);
        }
    }
}
