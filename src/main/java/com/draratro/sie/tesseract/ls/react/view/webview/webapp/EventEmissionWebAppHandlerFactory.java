/*
 * Maps the integer types in WebAppConstants to constructors of the event-emitting handler classes,
 * so callers can build a handler from a type code. A static table of creators is filled once when
 * the class loads, and factoryMethod looks up a creator and runs it. Each call returns a new
 * handler bound to the emitter it was given, so handlers built with the same emitter share its
 * active flag and dispatcher.
 */
package com.draratro.sie.tesseract.ls.react.view.webview.webapp;

import static com.draratro.sie.tesseract.ls.react.view.webview.webapp.WebAppConstants.WEB_APP_HANDLER_GRC;
import static com.draratro.sie.tesseract.ls.react.view.webview.webapp.WebAppConstants.WEB_APP_HANDLER_GRIEF_REPORT;
import static com.draratro.sie.tesseract.ls.react.view.webview.webapp.WebAppConstants.WEB_APP_HANDLER_PODRACER;
import static com.draratro.sie.tesseract.ls.react.view.webview.webapp.WebAppConstants.WEB_APP_HANDLER_PS_EVENT;
import static com.draratro.sie.tesseract.ls.react.view.webview.webapp.WebAppConstants.WEB_APP_HANDLER_STORE;

import com.draratro.sie.tesseract.ls.react.view.webview.events.WebViewEventEmitter;
import com.draratro.snei.np.android.webapp.client.util.WebAppHandler;

import java.util.HashMap;

/**
 * Provides methods to construct <code>{@link WebAppHandler}</code> instances of the types
 * defined in <code>WebAppConstants</code>.
 */

public class EventEmissionWebAppHandlerFactory {
    private interface WebAppHandlerCreator {
        WebAppHandler newWebAppHandler(WebViewEventEmitter emitter);
    }

    /**
     * Private and filled only in the static block below, so after class initialization it is only
     * read. Adding a handler type needs a new constant and a matching put here.
     */
    private static final HashMap<Integer, WebAppHandlerCreator> CREATORS = new HashMap<>();
    static {
        CREATORS.put(WEB_APP_HANDLER_STORE, new WebAppHandlerCreator() {
            @Override
            public WebAppHandler newWebAppHandler(WebViewEventEmitter emitter) {
                return new EventEmissionPsStoreWebAppHandler(emitter);
            }
        });
        CREATORS.put(WEB_APP_HANDLER_GRC, new WebAppHandlerCreator() {
            @Override
            public WebAppHandler newWebAppHandler(WebViewEventEmitter emitter) {
                return new EventEmissionGrcWebAppHandler(emitter);
            }
        });
        // The PODRACER type code builds the account handler, not a class named after that type.
        CREATORS.put(WEB_APP_HANDLER_PODRACER, new WebAppHandlerCreator() {
            @Override
            public WebAppHandler newWebAppHandler(WebViewEventEmitter emitter) {
                return new EventEmissionAccountWebAppHandler(emitter);
            }
        });
        CREATORS.put(WEB_APP_HANDLER_GRIEF_REPORT, new WebAppHandlerCreator() {
            @Override
            public WebAppHandler newWebAppHandler(WebViewEventEmitter emitter) {
                return new EventEmissionGriefReportWebAppHandler(emitter);
            }
        });
        CREATORS.put(WEB_APP_HANDLER_PS_EVENT, new WebAppHandlerCreator() {
            @Override
            public WebAppHandler newWebAppHandler(WebViewEventEmitter emitter) {
                return new EventEmissionPsEventWebAppHandler(emitter);
            }
        });
    }

    /**
     * Construct a <code>WebAppHandler</code> of the specified type with a prebuilt <code>WebViewEventEmitter</code>.
     *
     * @param type the handler type
     * @param emitter the WebViewEventEmitter instance
     * @return An instance of a <code>WebAppHandler</code> implementation, or null for an unknown type
     */
    public static WebAppHandler factoryMethod(int type, final WebViewEventEmitter emitter) {
        // The int type is autoboxed to look up the key. An unknown type such as 6 finds no creator
        // and returns null instead of throwing, so callers must check the result; type 1 returns a
        // new EventEmissionPsStoreWebAppHandler.
        WebAppHandlerCreator creator = CREATORS.get(type);
        return creator != null ? creator.newWebAppHandler(emitter) : null;
    }
}
