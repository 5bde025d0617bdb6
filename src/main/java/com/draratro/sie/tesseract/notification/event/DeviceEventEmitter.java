/*
 * Acts as a gate in front of a DeviceEventDispatcher: an event goes through only while active is
 * true and a dispatcher is set; otherwise it is dropped, not queued.
 */
package com.draratro.sie.tesseract.notification.event;

public class DeviceEventEmitter {

    private boolean mActive = false;
    private DeviceEventDispatcher mEventDispatcher = null;

    public void setEventDispatcher(final DeviceEventDispatcher dispacher) {
        mEventDispatcher = dispacher;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public void emit(final BaseDeviceEvent baseEvent) {
        if (mActive) {
            // Read once so that the check and the call see the same dispatcher.
            final DeviceEventDispatcher dispatcher = mEventDispatcher;
            if (dispatcher != null) {
                dispatcher.dispatchEvent(baseEvent);
            }
        }
    }
}
