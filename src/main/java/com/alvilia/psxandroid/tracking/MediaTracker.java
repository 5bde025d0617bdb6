/*
 * Reports a page's connection failure to the analytics singleton as the action connectionError,
 * with an empty map of attributes.
 */
package com.alvilia.psxandroid.tracking;

import com.alvilia.psxandroid.analytics.Analytics;

import java.util.Collections;

/** The in-app browser's media events for the usage tracking. */
public final class MediaTracker {

    private MediaTracker() {
    }

    /** A page told of a failed connection. */
    public static void onConnectionError() {
        Analytics.INSTANCE.trackAction("connectionError", Collections.<String, Object>emptyMap());
    }
}
