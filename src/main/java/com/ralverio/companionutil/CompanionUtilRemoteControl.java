/*
 * Binds each pad to CompanionUtilSessionService, listens there for the session's close event and
 * sends key presses as commands. Open pads are kept in a static list, so registerActivity can tell
 * the pads of every other screen to end. A pad's life runs open, then terminate to stop messages
 * to its screen, then release to leave the list, unregister and unbind.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alvilia.psxandroid.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The remote control pad's link to the console session (CompanionUtilSessionService): its screen's handler hears
 * 1 once the session is reached, 101 when the console closes the session, and 102 when another screen takes the
 * pad over. Each key goes to the console as the session's remote-control status (command 19): the key's bit and
 * how long it has been held, in ms.
 */
public class CompanionUtilRemoteControl implements CompanionUtilResultListener {
    private static final String TAG = CompanionUtilRemoteControl.class.getSimpleName();
    /**
     * Every pad opened and not yet released, guarded by synchronizing on the list itself, since
     * registerActivity walks it.
     */
    private static final List<CompanionUtilRemoteControl> OPEN = new ArrayList<CompanionUtilRemoteControl>();
    /**
     * Held weakly, so a destroyed screen is not kept alive just by being the current one.
     */
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);

    private Activity activity;
    private Handler handler;
    private CompanionUtilSessionManager session;
    private boolean bound;

    /**
     * Android calls these on the main thread after open's bindService. Once connected, the pad
     * registers as a listener and sends 1 to its screen.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            session = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            session.registerCallback(CompanionUtilRemoteControl.this);
            notifyScreen(1);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped here. With BIND_AUTO_CREATE a later reconnection runs
            // onServiceConnected again, which registers the pad once more.
            session = null;
        }
    };

    /** The screen that shows the pad now: a pad opened by another screen is ended (102). */
    public static void registerActivity(Activity activity) {
        current = new WeakReference<Activity>(activity);
        synchronized (OPEN) {
            for (CompanionUtilRemoteControl control : OPEN) {
                // Compared by identity, so the pad belonging to the registering screen stays open.
                if (control.activity != activity) {
                    control.notifyScreen(102);
                }
            }
        }
    }

    public void open(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        synchronized (OPEN) {
            OPEN.add(this);
        }
        // The service is started if needed, but the connection arrives later. Until then session
        // is null, sendKey does nothing and isConnected is false.
        activity.bindService(new Intent(activity, CompanionUtilSessionService.class), connection, Context.BIND_AUTO_CREATE);
        // release unbinds only while this is set, and clears it first, so a second release does
        // not unbind again.
        bound = true;
    }

    /** Whether the console session is alive. */
    public boolean isConnected() {
        // Command 0 serves as a probe: an answer that CommandResponse reports as an error counts
        // as disconnected. Without a session, it returns false and makes no call.
        return session != null && !new CommandResponse(session.serviceCommand(0, null)).isError();
    }

    public void sendKey(int key, int heldMillis) {
        Logger.debug(TAG, "sendKey " + key + " " + heldMillis);
        if (session != null) {
            // Example: a key held for 250 ms is sent as command 19 with the array {key, 250}.
            // Before the service is connected, keys are dropped.
            session.serviceCommand(19, new int[] { key, heldMillis });
        }
    }

    /** The screen ends the pad: it hears nothing more. */
    public void terminate() {
        // Only stops messages to the screen. The pad stays in OPEN and stays bound until release.
        handler = null;
        // The current screen is forgotten only if it is this pad's screen, so ending an old pad
        // leaves a newer screen registered.
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }

    public void release() {
        synchronized (OPEN) {
            OPEN.remove(this);
        }
        if (session != null) {
            // Unregistering before dropping the reference stops the service from calling
            // onResultReady on a released pad.
            session.unregisterCallback(this);
            session = null;
        }
        if (bound) {
            bound = false;
            activity.unbindService(connection);
        }
    }

    private void notifyScreen(int what) {
        // handler is read once into a local, so a terminate on another thread between the check
        // and the send cannot cause a call on null.
        Handler target = handler;
        if (target != null) {
            target.sendEmptyMessage(what);
        }
    }

    @Override
    public void onResultReady(int event, Object data) {
        // event 8: the console closed the session
        if (event == 8) {
            notifyScreen(101);
        }
    }
}
