/*
 * Subclass of PsEventWebAppHandler that the factory can build with an emitter. It overrides no
 * callbacks and only keeps the emitter in a field.
 */
package com.draratro.sie.tesseract.ls.react.view.webview.webapp;

import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventEmitter;
import com.draratro.snei.np.android.webapp.client.util.PsEventWebAppHandler;

public class EventEmissionPsEventWebAppHandler extends PsEventWebAppHandler {
    private final WebViewEventEmitter mEventEmitter;

    public EventEmissionPsEventWebAppHandler(WebViewEventEmitter emitter) {
        super();
        mEventEmitter = emitter;
    }
}
