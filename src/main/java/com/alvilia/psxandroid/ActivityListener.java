package com.alvilia.psxandroid;

import java.util.Map;

/** Told of the sign-in's events (MediaTracker): the event, the host's code and the event's values. */
public interface ActivityListener {
    void onSignInEvent(int eventId, int hostCode, Map<String, Object> data);
}
