/*
 * Every instance adds itself to a weakly held set when it is built, so cancelAll can cancel every
 * task still alive. The shared single-thread executor runs tasks one at a time when they are
 * started with executeOnExecutor(executor).
 */
package com.alvilia.psxandroid.util;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A task of the old screens' stores: run one after another on their own thread (executor), and
 * cancelled together when the screen goes (cancelAll).
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

    public static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Weak keys let an unreferenced task drop out without unregistering; every access locks on the
     * set itself.
     */
    private static final Set<BackgroundTask<?, ?, ?>> tasks =
            Collections.newSetFromMap(new WeakHashMap<BackgroundTask<?, ?, ?>, Boolean>());

    protected BackgroundTask() {
        synchronized (tasks) {
            tasks.add(this);
        }
    }

    public static void cancelAll() {
        synchronized (tasks) {
            for (BackgroundTask<?, ?, ?> task : tasks) {
                // cancel(true) also interrupts a running doInBackground, and the set is emptied
                // afterwards.
                task.cancel(true);
            }
            tasks.clear();
        }
    }
}
