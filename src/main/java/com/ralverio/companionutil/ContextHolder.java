/*
 * A static field with no synchronization, which stays null until CompanionInitializer.init has
 * run.
 */
package com.ralverio.companionutil;

import android.content.Context;

/** The app's context for the library's services, set by CompanionInitializer. */
public final class ContextHolder {
    public static Context context;

    private ContextHolder() {
    }
}
