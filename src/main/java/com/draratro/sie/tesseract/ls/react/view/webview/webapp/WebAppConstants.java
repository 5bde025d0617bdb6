/*
 * Integer type codes that EventEmissionWebAppHandlerFactory uses as map keys, so each new type
 * needs a value not already used.
 */
package com.draratro.sie.tesseract.ls.react.view.webview.webapp;

/**
 * Holding constants for supported <code>WebAppHandler</code> types.
 */
public class WebAppConstants {
    public static final int WEB_APP_HANDLER_STORE = 1;

    public static final int WEB_APP_HANDLER_PODRACER = 2;
    public static final int WEB_APP_HANDLER_GRC = 3;

    public static final int WEB_APP_HANDLER_GRIEF_REPORT = 4;

    public static final int WEB_APP_HANDLER_PS_EVENT = 5;

}
