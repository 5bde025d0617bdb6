/*
 * Delivers a BaseDeviceEvent to JavaScript through the device event emitter module of the React
 * context given at construction.
 */
package com.draratro.sie.tesseract.notification.event;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class DeviceEventDispatcher {

    private final ReactContext mReactContext;

    public DeviceEventDispatcher(final ReactContext context) {
        mReactContext = context;
    }

    public ReactContext getReactContext() {
        return mReactContext;
    }

    public void dispatchEvent(final BaseDeviceEvent event) {
        // The name is the event type that JavaScript listeners subscribe to, and the data map is
        // their argument.
        getReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event.getEventName(), event.getEventData());
    }
}
