/*
 * Holds event name and payload pairs in a single shared queue and emits them to JavaScript through
 * RCTDeviceEventEmitter once markReady is called. markReady and reset share one lock over the
 * queue, the context and the ready flag. setReactContext must supply a context before markReady
 * runs on a non-empty queue, because flushing calls the context directly.
 */
package app.events;

import android.util.Pair;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayDeque;

/**
 * Stores pending/future {@link WritableMap} event
 */
public enum PendingEvents {

    INSTANCE;

    private static final String TAG = PendingEvents.class.getSimpleName();

    private ReactContext reactContext;

    /**
     * Guards pendingEvents, reactContext and ready in reset and markReady. Holding it keeps a
     * flush and a reset from interleaving.
     */
    private Object lock = new Object();

    private boolean ready = false;

    private ArrayDeque<Pair<String, WritableMap>> pendingEvents =
            new ArrayDeque<>();

    /**
     * Drains the queue in FIFO order with removeFirst, so events are emitted in the order they
     * were queued, and each is sent once. The early return skips the emitter lookup when nothing
     * is queued. Callers hold the lock, because this method does not take it itself.
     */
    private void flushPendingEvents() {
        if (pendingEvents.isEmpty()) {
            return;
        }
        do {
            Pair<String, WritableMap> eventPair = pendingEvents.removeFirst();
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventPair.first, eventPair.second);
        } while (!pendingEvents.isEmpty());
    }

    /**
     * Drops all queued events and clears both the context and the ready flag. Events queued before
     * a reset are therefore never emitted.
     */
    public void reset() {
        synchronized (lock) {
            pendingEvents.clear();
            reactContext = null;
            ready = false;
        }
    }

    public void setReactContext(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * Sets ready before flushing, inside one synchronized block, so the queue is drained while the
     * lock is still held.
     */
    public void markReady() {
        synchronized (lock) {
            ready = true;
            flushPendingEvents();
        }
    }
}
