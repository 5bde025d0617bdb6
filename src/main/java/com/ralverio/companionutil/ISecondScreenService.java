/*
 * Lets clients register SecondScreenCallback listeners and pass a ServiceCommand with an argument,
 * getting back an array of strings.
 */
package com.ralverio.companionutil;

/** The second-screen service's calls: callbacks in and out, and a command to fan out. */
public interface ISecondScreenService {
    enum ServiceCommand {
        TERMINATE
    }

    void registerCallback(SecondScreenCallback callback);

    void unregisterCallback(SecondScreenCallback callback);

    String[] dispatchEvent(ServiceCommand command, Object obj);
}
