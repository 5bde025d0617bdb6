package com.ralverio.companionutil.analytics;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vendor sign-in client's part that names the runtime permissions a sign-in asks
 * for (result 100 of a sign-in). Its sign-in service is not on this device, so it asks for none.
 */
public enum AnalyticsTracker {
    INSTANCE;

    public List<String> createRequest(Context context) {
        return Collections.emptyList();
    }
}
