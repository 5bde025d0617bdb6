/*
 * The calls CompanionUtilRemoteControl makes on the session service's binder: registering itself
 * as a listener, and sending numbered commands such as 0 and 19 whose answers come back as
 * strings.
 */
package com.ralverio.companionutil;

/** The session service's calls: listeners in and out, and a numbered command with its answer. */
public interface CompanionUtilSessionManager {
    void registerCallback(CompanionUtilResultListener callback);

    void unregisterCallback(CompanionUtilResultListener callback);

    String[] serviceCommand(int command, Object object);

    Notifier getServerNotifier();
}
