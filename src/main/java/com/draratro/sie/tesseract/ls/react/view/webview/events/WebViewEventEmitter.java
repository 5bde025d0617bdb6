package com.draratro.sie.tesseract.ls.react.view.webview.events;

import com.facebook.react.uimanager.events.Event;

/**
 * Emit an event to the underlying system.
 * <p>
 *     Event can be associated with an <code>EventDispatcher</code> instance for on-demand emission.
 * </p>
 */
public class WebViewEventEmitter {
    /**
     * Starts inactive and without a dispatcher, so events are dropped until both are set.
     */
    private boolean mActive = false;
    private WebViewEventDispatcher mEventDispatcher = null;

    public void setEventDispatcher(WebViewEventDispatcher eventDispatcher) {
        mEventDispatcher = eventDispatcher;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * Events that arrive while inactive are discarded, not queued.
     */
    public void emit(Event event) {
        if ( mActive && mEventDispatcher != null ) mEventDispatcher.dispatchEvent(event);
    }
}
