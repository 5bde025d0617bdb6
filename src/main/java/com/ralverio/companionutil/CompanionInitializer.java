/*
 * Prepares the library's shared state: AuthManager is created only if none exists yet, then
 * ContextHolder and the drawable loader both receive the application context.
 */
package com.ralverio.companionutil;

import android.content.Context;

/** Prepares the library's display scale and drawable loader for its screens. */
public final class CompanionInitializer {

    private CompanionInitializer() {
    }

    public static void init(Context context) {
        if (AuthManager.getInstance() == null) {
            AuthManager.initialize(context);
        }
        ContextHolder.context = context.getApplicationContext();
        CompanionUtilDrawableLoader.INSTANCE.init(context);
    }
}
