/*
 * Receives a CallbackEvent with an argument; TERMINATE is its only event.
 */
package com.ralverio.companionutil;

/** Told by SecondScreenService of an event for the second screen. */
public interface SecondScreenCallback {
    enum CallbackEvent {
        TERMINATE
    }

    void onEvent(CallbackEvent event, Object obj);
}
