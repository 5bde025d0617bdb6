/*
 * One callback per session event: an event number plus a result whose type depends on the event.
 */
package com.ralverio.companionutil;

/** Told by the session service of each event (login, boot, keyboard, standby, discovery ...). */
public interface CompanionUtilResultListener {
    void onResultReady(int event, Object result);
}
