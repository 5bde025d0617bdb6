/*
 * Keeps one process-wide SessionFlag for the screen status, created with the class and shared
 * through getInstance.
 */
package com.ralverio.companionutil;

/** The session's last word on whether the console's screen can be shown. */
public final class ScreenStatusManager extends SessionFlag {
    private static final ScreenStatusManager INSTANCE = new ScreenStatusManager();

    public static ScreenStatusManager getInstance() {
        return INSTANCE;
    }
}
