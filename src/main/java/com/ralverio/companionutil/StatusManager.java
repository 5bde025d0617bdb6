/*
 * Exposes one eagerly created SessionFlag, so every caller reads and writes the same flag state.
 */
package com.ralverio.companionutil;

/** The session's last word on whether the console is in use by this app. */
public final class StatusManager extends SessionFlag {
    private static final StatusManager INSTANCE = new StatusManager();

    public static StatusManager getInstance() {
        return INSTANCE;
    }
}
