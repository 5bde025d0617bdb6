/*
 * Every method synchronizes on the instance, so pushes can be put from one thread while the page's
 * flags are set from another.
 */
package com.alvilia.psxandroid.gcm;

import android.util.SparseArray;

/**
 * The pushes received while WebviewActivity runs, by notification id, and whether its page takes
 * them: enabled while the page shows ("show" to "hide"), visible while it has the focus.
 */
public class GcmStore {

    /**
     * Keyed by notificationId, so a push with the same id replaces the earlier one.
     */
    private final SparseArray<GcmInformation> informations = new SparseArray<GcmInformation>();
    private boolean pushEnabled;
    /**
     * Starts true, so a push put before any focus change is not marked pending.
     */
    private boolean pushVisible = true;
    private boolean pending;

    public synchronized GcmInformation get(int notificationId) {
        return informations.get(notificationId);
    }

    /** Keeps the push; it waits as a notification when the page has not the focus. */
    public synchronized void put(GcmInformation information) {
        informations.put(information.notificationId, information);
        // pending follows only the latest put, so a push that arrives while the page has the focus
        // clears a mark left by an earlier one.
        pending = !pushVisible;
    }

    public synchronized void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public synchronized void setPushVisible(boolean visible) {
        pushVisible = visible;
    }

    /** The page shows and takes pushes. */
    public synchronized boolean isActive() {
        return pushEnabled;
    }

    /** The last push kept is to be shown as a notification rather than handed to the page. */
    public synchronized boolean hasData() {
        return pending;
    }
}
