/*
 * Static builders for each WebView event sent to JavaScript. Each builder puts its own fields into
 * a fresh map and wraps it in a WebViewEvent, which adds the view's current state. Custom-scheme
 * events turn the uri's query string into a nested "params" map and use the full uri string as the
 * url.
 */
package com.draratro.sie.tesseract.ls.react.view.webview.events;

import android.net.Uri;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.views.scroll.ScrollEventType;

import java.util.Set;

/**
 * WebViewEventFactory provides different static methods to create events which are relevant to a <code>WebView</code>.
 */
public class WebViewEventFactory {
    // Custom events
    public static final String EVENT_NAME_TOP_LOADING_START = "topLoadingStart";
    public static final String EVENT_NAME_TOP_LOADING_FINISH = "topLoadingFinish";
    public static final String EVENT_NAME_TOP_LOADING_ERROR = "topLoadingError";
    public static final String EVENT_NAME_CONTENT_TITLE_CHANGE = "contentTitleChange";
    public static final String EVENT_NAME_BACK_NO_CONTENT_HISTORY = "backNoContentHistory";
    public static final String EVENT_NAME_CUSTOM_SCHEME_CLOSE = "customSchemeClose";
    public static final String EVENT_NAME_CUSTOM_SCHEME_SIGNED_OUT = "customSchemeSignedOut";
    public static final String EVENT_NAME_CUSTOM_SCHEME_ERROR = "customSchemeError";

    /**
     * A null uri gives an empty map. Only one value is kept per key, the one getQueryParameter
     * returns, which is the first, so "?a=1&a=2" yields a="1". Every value is stored as a string.
     */
    public static WritableMap queryParameters2WritableMap(Uri closeUri) {
        WritableMap resultMap = Arguments.createMap();
        if (closeUri != null ) {
            Set<String> paramSet = closeUri.getQueryParameterNames();
            for (String key : paramSet) {
                if (key != null) resultMap.putString(key, closeUri.getQueryParameter(key));
            }
        }
        return resultMap;
    }

    public static Event newScrollEvent(WebView view, int x, int y, int oldX, int oldY) {
        WritableMap eventData = Arguments.createMap();
        eventData.putInt("x", x);
        eventData.putInt("y", y);
        eventData.putInt("oldX", oldX);
        eventData.putInt("oldY", oldY);

        // The name comes from React's own scroll event type rather than a constant here, and the
        // url is null, so the payload's "url" entry is null.
        return new WebViewEvent(ScrollEventType.getJSEventName(ScrollEventType.SCROLL), view, null, eventData);
    }

    public static Event newCustomSchemeSignedOutEvent(WebView view, Uri uri) {
        WritableMap params = queryParameters2WritableMap(uri);

        WritableMap eventData = Arguments.createMap();
        eventData.putMap("params", params);

        return new WebViewEvent(EVENT_NAME_CUSTOM_SCHEME_SIGNED_OUT, view, uri.toString(), eventData);
    }

    public static Event newCustomSchemeCloseEvent(WebView view, Uri uri) {
        WritableMap params  = queryParameters2WritableMap(uri);

        WritableMap eventData = Arguments.createMap();
        // A numeric code is copied to the top level as an int: "?code=3" gives code 3 there and
        // "3" inside params. A code such as "x" fails parsing and is left only as the string
        // inside params.
        if (params.hasKey("code")) {
            try {
                eventData.putInt("code", Integer.parseInt(params.getString("code")));
            } catch (NumberFormatException e) {
                // A code that is not a number stays only as the string in params.
            }
        }
        eventData.putMap("params", params);

        return new WebViewEvent(EVENT_NAME_CUSTOM_SCHEME_CLOSE, view, uri.toString(), eventData);
    }

    public static Event newCustomSchemeErrorEvent(WebView view, Uri uri, int code) {
        WritableMap params = queryParameters2WritableMap(uri);

        WritableMap eventData = Arguments.createMap();
        eventData.putMap("params", params);
        // The caller's code is put after params is nested, so a "code" query parameter appears
        // only inside params and never replaces this int.
        eventData.putInt("code", code);

        return new WebViewEvent(EVENT_NAME_CUSTOM_SCHEME_ERROR, view, uri.toString(), eventData);
    }

    public static Event newTopLoadingStartEvent(WebView view, String url) {
        // The loading, title-change and back-history builders add no fields of their own; their
        // payloads hold only the WebView state snapshot.
        return new WebViewEvent(EVENT_NAME_TOP_LOADING_START, view, url, null);
    }

    public static Event newTopLoadingFinishEvent(WebView view, String url) {
        return new WebViewEvent(EVENT_NAME_TOP_LOADING_FINISH, view, url, null);
    }

    /**
     * Unlike the custom-scheme error, the code and description here come from the caller, not from
     * a uri.
     */
    public static Event newTopLoadingErrorEvent(WebView view, String url, int code, String reason) {
        WritableMap eventData = Arguments.createMap();
        eventData.putInt("code", code);
        eventData.putString("description", reason);
        return new WebViewEvent(EVENT_NAME_TOP_LOADING_ERROR, view, url, eventData);
    }

    public static Event newContentTitleChangeEvent(WebView view, String url) {
        return new WebViewEvent(EVENT_NAME_CONTENT_TITLE_CHANGE, view, url, null);
    }

    public static Event newBackNoContentHistoryEvent(WebView view, String url) {
        return new WebViewEvent(EVENT_NAME_BACK_NO_CONTENT_HISTORY, view, url, null);
    }
}
