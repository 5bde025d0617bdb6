package com.draratro.sie.tesseract.ls.react.view.webview.events;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.events.Event;

/**
 * WebViewEventDispatcher is a utility class to dispatch Event.
 * <p>
 *     It dispatches events through the event dispatcher of the <code>UIManagerModule</code>.
 * </p>
 */
public class WebViewEventDispatcher {
    /**
     * Emitters use this to send their events.
     */
    private final ReactContext mReactContext;

    public WebViewEventDispatcher(ReactContext reactContext) {
        mReactContext = reactContext;
    }

    public ReactContext getReactContext() {
        return mReactContext;
    }

    /**
     * UIManagerModule is looked up again on every call rather than cached.
     */
    public void dispatchEvent(Event event) {
        getReactContext().getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
    }
}
