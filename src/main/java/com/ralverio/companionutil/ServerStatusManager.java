/*
 * Keeps one process-wide SessionFlag for the page server status, created with the class and shared
 * through getInstance.
 */
package com.ralverio.companionutil;

/** The session's last word on whether the console's page server is up. */
public final class ServerStatusManager extends SessionFlag {
    private static final ServerStatusManager INSTANCE = new ServerStatusManager();

    public static ServerStatusManager getInstance() {
        return INSTANCE;
    }
}
