/*
 * Bridges push-notification events from the shared SocketManager to native code. addEventListener
 * copies the event names into a list, subscribes a new EventListener for them and returns it, so
 * the caller can later pass the same object to removeEventListener. Each callback the socket layer
 * delivers to that listener is forwarded, together with the listener itself, to a native notify
 * method.
 */
package com.draratro.sie.np.android.session.client;

import androidx.annotation.Keep;

import push.notification.ConnectionListener;
import push.notification.SocketManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushManagerAdapter {
    private static final String tag = PushManagerAdapter.class.getSimpleName();
    private PushManagerAdapter() {
    }

    @Keep
    static EventListener addEventListener(String[] events) {
        // SocketManager.subscribe takes a List, so the array is copied into a fresh one.
        List<String> eventTriggers = new ArrayList<>();
        Collections.addAll(eventTriggers, events);

        EventListener listener = new EventListener();
        Logger.debug(tag, "listener=" + listener);
        SocketManager manager = SocketManager.getInstance();
        manager.subscribe(eventTriggers, listener);

        return listener;
    }

    @Keep
    static void removeEventListener(EventListener listener) {
        SocketManager manager = SocketManager.getInstance();
        manager.unsubscribe(listener);
    }


    //----------------------------------------------------------
    // Native methods to notify events
    //----------------------------------------------------------
    @Keep
    private static native void notifyConnectionStatusChanged(EventListener listener, int status);

    @Keep
    private static native void notifyDataReceived(EventListener listener, byte[] data);

    @Keep
    private static native void notifyMessageReceived(EventListener listener, String message);

    @Keep
    public static class EventListener extends ConnectionListener {
        /**
         * Java code here never reads or writes this field; it travels inside each listener that is
         * passed to the native notify methods.
         */
        @SuppressWarnings("unused")
        private long mNativePointer;

        @Override
        public void onConnectionStatusChanged(int status) {
            notifyConnectionStatusChanged(this, status);
        }

        @Override
        public void onReceiveData(byte[] data) {
            notifyDataReceived(this, data);
        }

        @Override
        public void onReceiveMessage(String message) {
            notifyMessageReceived(this, message);
        }
    }
}
