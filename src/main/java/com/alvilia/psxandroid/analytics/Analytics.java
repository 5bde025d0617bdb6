package com.alvilia.psxandroid.analytics;

import java.util.HashMap;
import java.util.Map;

/** The old screens' usage tracking, through Adobe Mobile's analytics. */
public enum Analytics {
    INSTANCE;

    public enum Action {
        ACTION_PUSH_EV_LAUNCH
    }

    public void trackAction(Action action, Map<String, ?> parameters) {
        com.adobe.mobile.Analytics.trackAction(action.name(), new HashMap<String, Object>(parameters));
    }
}
