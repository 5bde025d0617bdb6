/*
 * Pairs an event name with a React bridge map that is sent to JavaScript as the event body.
 */
package com.draratro.sie.tesseract.notification.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class BaseDeviceEvent {

    private final String mEventName;
    private final WritableMap mEventData = Arguments.createMap();

    public BaseDeviceEvent(final String eventName) {
        mEventName = eventName;
    }
    public String getEventName() {
        return mEventName;
    }
    /**
     * The map is stored under the payload key, so a second call replaces the earlier payload.
     */
    public void appendPayload(final WritableMap payload) {
        mEventData.putMap("payload", payload);
    }

    public WritableMap getEventData() {
        return mEventData;
    }
}
