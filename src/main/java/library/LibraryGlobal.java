/*
 * A process-wide singleton holds at most one ActivityResultHolder. Every method locks on that
 * singleton, so registering, clearing and delivering never interleave.
 */
package library;

import android.app.Activity;
import android.os.Bundle;

import sdk.ActivityResultHolder;

/**
 * The sign-in library's link between the task that started a sign-in screen and that screen: the
 * task registers the holder it waits on, the screen delivers its response (success) or its error
 * to it. Without a registered holder nothing is waiting and nothing is delivered.
 */
public final class LibraryGlobal {
    private static final LibraryGlobal instance = new LibraryGlobal();
    /**
     * Only one holder at a time: a second register replaces the first, and the first then gets
     * nothing.
     */
    private ActivityResultHolder holder;

    public static LibraryGlobal getInstance() {
        return instance;
    }

    public synchronized void register(ActivityResultHolder holder) {
        this.holder = holder;
    }

    public synchronized void unregister() {
        this.holder = null;
    }

    public synchronized boolean isInitialized() {
        return holder != null;
    }

    public synchronized void deliverSuccess(Bundle response) {
        if (holder != null) {
            // setResult only posts to the main thread, so this returns before the holder's fields
            // change.
            holder.setResult(Activity.RESULT_OK, response);
        }
    }

    public synchronized void deliverError(Bundle response) {
        if (holder != null) {
            holder.setResult(Activity.RESULT_CANCELED, response);
        }
    }
}
