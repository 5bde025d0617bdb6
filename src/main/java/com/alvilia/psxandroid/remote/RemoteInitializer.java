/*
 * An enum singleton that keeps the application context rather than the one passed in; a later
 * initialize replaces it.
 */
package com.alvilia.psxandroid.remote;

import android.content.Context;

/** Keeps the app's context for the device checks that are asked without one (DeviceUtil.isRemotePlayAvailable, isSlowConnection). */
public enum RemoteInitializer {
    INSTANCE;

    private Context context;

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Null until initialize. */
    public Context getContext() {
        return context;
    }
}
