/*
 * Static helpers that turn WebView callbacks into named PageEvents. Custom-scheme events take
 * their params from the URI query, and the other events take explicit values or none. Every event
 * then receives the page state from PageEvent.
 */
package webview.events;

import android.net.Uri;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.views.scroll.ScrollEventType;

import java.util.Set;

public class WebViewEvents {

    public static Event createBackNoContentHistoryEvent(WebView webview, String url) {
        return new PageEvent("backNoContentHistory", webview, url, null);
    }

    public static Event createContentTitleChangeEvent(WebView webview, String url) {
        return new PageEvent("contentTitleChange", webview, url, null);
    }

    /**
     * For a query of code=42&x=1, the payload is code 42 as an int plus params {code:"42", x:"1"}.
     * A missing or non-numeric code leaves no top-level code at all.
     */
    public static Event createCustomSchemeCloseEvent(final WebView webview, final Uri uri) {
        final ReadableMap params = parseQueryParams(uri);
        final WritableMap eventParams = Arguments.createMap();
        if (params.hasKey("code")) {
            try {
                eventParams.putInt("code", Integer.parseInt(params.getString("code")));
            } catch (NumberFormatException e) {
                // A code that is not a number stays only as the string in params.
            }
        }
        eventParams.putMap("params", params);
        return new PageEvent("customSchemeClose", webview, uri.toString(), eventParams);
    }

    /**
     * The code comes from the caller, not the URI, while any query code stays a string inside
     * params.
     */
    public static Event createCustomSchemeErrorEvent(final WebView webview, final Uri uri, int code) {
        final WritableMap params = parseQueryParams(uri);
        final WritableMap eventParams = Arguments.createMap();
        eventParams.putMap("params", params);
        eventParams.putInt("code", code);
        return new PageEvent("customSchemeError", webview, uri.toString(), eventParams);
    }

    /**
     * Carries only the query params, nested under "params".
     */
    public static Event createCustomSchemeSignedOutEvent(final WebView webview, final Uri uri) {
        final WritableMap params = parseQueryParams(uri);
        final WritableMap eventParams = Arguments.createMap();
        eventParams.putMap("params", params);
        return new PageEvent("customSchemeSignedOut", webview, uri.toString(), eventParams);
    }

    /**
     * The name comes from ScrollEventType.SCROLL, and url is null, so the page data's url is null.
     */
    public static Event createScrollEvent(WebView webview, int x, int y, int oldX, int oldY) {
        WritableMap params = Arguments.createMap();
        params.putInt("x", x);
        params.putInt("y", y);
        params.putInt("oldX", oldX);
        params.putInt("oldY", oldY);
        return new PageEvent(ScrollEventType.getJSEventName(ScrollEventType.SCROLL), webview, null, params);
    }

    /**
     * The code and description sit beside the page fields at the top level of the payload.
     */
    public static Event createLoadingErrorEvent(WebView webview, String url, int code, String description) {
        WritableMap params = Arguments.createMap();
        params.putInt("code", code);
        params.putString("description", description);
        return new PageEvent("topLoadingError", webview, url, params);
    }

    /**
     * Takes no params, so the payload holds only the page state.
     */
    public static Event createLoadingFinishEvent(WebView webview, String url) {
        return new PageEvent("topLoadingFinish", webview, url, null);
    }

    public static Event createLoadingStartEvent(WebView webview, String url) {
        return new PageEvent("topLoadingStart", webview, url, null);
    }

    /**
     * A null uri gives an empty map. For a repeated key Android's getQueryParameter returns only
     * the first decoded value, so a query of a=1&a=2 yields a:"1". getQueryParameterNames throws
     * for opaque URIs.
     */
    public static WritableMap parseQueryParams(Uri uri) {
        WritableMap eventParams = Arguments.createMap();
        if (uri != null) {
            Set<String> queryParams = uri.getQueryParameterNames();
            for (String key: queryParams) {
                if (key != null) {
                    eventParams.putString(key, uri.getQueryParameter(key));
                }
            }
        }
        return eventParams;
    }
}
