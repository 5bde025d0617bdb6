/*
 * Base for React Native view events: each instance owns a fresh writable map, seeded by merging
 * the caller's map. Subclasses add entries through getEventData before dispatch sends the view
 * tag, name and that same map to JavaScript through RCTEventEmitter.
 */
package com.draratro.sie.tesseract.ls.react.view.webview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Provides base event implementation for a registered event.
 *
 * @param <T> The specialized BaseEvent type.
 */
public abstract class BaseEvent<T extends BaseEvent> extends Event<T> {
    private final String mEventName;
    private final WritableMap mEventData = Arguments.createMap();

    public BaseEvent(String eventName, int viewTag, ReadableMap eventData) {
        super(viewTag);
        mEventName = eventName;
        // A null map is allowed and leaves the payload empty; a non-null map has its entries
        // copied in, so keys added afterwards go only into this event's own map.
        if ( eventData != null ) {
            mEventData.merge(eventData);
        }
    }

    @Override
    public String getEventName() {
        return mEventName;
    }

    public WritableMap getEventData() {
        return mEventData;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mEventData);
    }
}
