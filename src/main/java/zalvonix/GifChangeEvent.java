package zalvonix;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

/**
 * The event name and its single "uri" string field form the payload the JavaScript side receives.
 * Renaming either breaks the listener.
 */
public class GifChangeEvent extends Event<GifChangeEvent> {

    private final String mUri;

    /**
     * Creates an event with the given target view id
     *
     * @param surfaceId id of the surface the view belongs to
     * @param viewTag id of the target view
     * @param uri content uri of the received image
     */
    GifChangeEvent(int surfaceId, int viewTag, String uri) {
        super(surfaceId, viewTag);
        this.mUri = uri;
    }

    @Override
    protected WritableMap getEventData() {
        WritableMap event = Arguments.createMap();
        event.putString("uri", mUri);
        return event;
    }

    @Override
    public String getEventName() {
        return "gifImageChangeEvent";
    }
}
