/*
 * Builds an event from an optional RemoteMessage: when a message is given it is converted to a
 * bridge map and attached as the payload; otherwise the event carries only its name.
 */
package com.draratro.sie.tesseract.notification.event;

import com.facebook.react.bridge.WritableMap;
import com.google.firebase.messaging.RemoteMessage;
import com.draratro.sie.tesseract.notification.util.FcmUtils;

public class FcmEvent extends BaseDeviceEvent {

    public FcmEvent(String eventName) {
        this(eventName, null);
    }

    public FcmEvent(String eventName, RemoteMessage message) {
        super(eventName);
        if (message != null) {
            WritableMap payload = FcmUtils.remoteMessage2WritableMap(message);
            appendPayload(payload);
        }
    }
}
