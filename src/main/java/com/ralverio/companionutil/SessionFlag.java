/*
 * Holds one volatile boolean, false until set, so a write on the session thread is seen by readers
 * on any other thread.
 */
package com.ralverio.companionutil;

/** A yes/no the session last reported; each status manager keeps one. */
abstract class SessionFlag {
    private volatile boolean status;

    public void clear() {
        status = false;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }
}
