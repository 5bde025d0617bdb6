/*
 * Decides by one key alone: a non-null extras bundle that holds "callerUid" counts, whatever its
 * value, and null extras never count.
 */
package com.ralverio.companionutil.account;

import android.os.Bundle;

/** Tells the sign-in app's account broadcasts (they carry the caller's uid) from others. */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    public static boolean isAccountEvent(Bundle extras) {
        return extras != null && extras.containsKey("callerUid");
    }
}
