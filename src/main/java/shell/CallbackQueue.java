/*
 * Holds callbacks as a stack without duplicates. push moves a callback to the front, dropping any
 * earlier entry, and remove deletes it; both ignore null.
 */
package shell;

import java.util.ArrayDeque;
import java.util.Deque;

import app.cookie.CookieObserver;

public class CallbackQueue {
    private Deque<CookieObserver.Callback2> pending = new ArrayDeque<>();

    boolean runNext() {
        // Only peeks, so the callback stays at the front and runs again on every call until it is
        // removed.
        CookieObserver.Callback2 callback = this.pending.peekFirst();
        if (callback != null) {
            callback.onResult();
            return true;
        }
        return false;
    }

    void push(CookieObserver.Callback2 callback) {
        if (callback == null) {
            return;
        }
        if (this.pending.contains(callback)) {
            this.pending.remove(callback);
        }
        this.pending.addFirst(callback);
    }

    void remove(CookieObserver.Callback2 callback) {
        if (callback != null) {
            this.pending.remove(callback);
        }
    }
}
