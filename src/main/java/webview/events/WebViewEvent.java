/*
 * Base event holding a name and a payload map. Params are merged into the map at construction,
 * subclasses add to it through getEventData, and dispatch sends the view tag, name and map to JS.
 */
package webview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public abstract class WebViewEvent<T extends WebViewEvent> extends Event<T> {

    private final String eventName;

    private final WritableMap eventData = Arguments.createMap();

    public WebViewEvent(String eventName, int viewTag, ReadableMap params) {
        super(viewTag);
        this.eventName = eventName;

        // With null params the payload starts empty.
        if (params != null) {
            eventData.merge(params);
        }
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
    }

    @Override
    public WritableMap getEventData() {
        return eventData;
    }

    @Override
    public String getEventName() {
        return eventName;
    }
}
