package auth.oauth;

import android.net.Uri;

import app.http.HttpRequest;

import java.util.Map;

import web.WebCookieManager;

/**
 * Addresses of the sign-in server and its session cookies. The string the callers hand in is the
 * server's address (scheme and host, any path).
 */
public final class AuthUrls {
    private static final String[] SESSION_COOKIES = {"npsso", "dars"};

    private AuthUrls() {
    }

    private static Uri withPath(String server, String path) {
        return Uri.parse(server).buildUpon().path(path).clearQuery().fragment(null).build();
    }

    public static Uri getRootUri(String server) {
        return withPath(server, "/");
    }

    public static Uri getRootUriV2(String server) {
        return withPath(server, "/v2/");
    }

    public static Uri getCreateAccountUri(String server) {
        return withPath(server, "/external/create-account!input.action");
    }

    /**
     * Errors of a prompt=none authorization that the user resolves by signing in on the page.
     */
    public static boolean isRecoverableError(String error) {
        return "login_required".equals(error) || "interaction_required".equals(error) || "consent_required".equals(error);
    }

    /**
     * Sends the option's extra parameters as HTTP headers and its cookies in the Cookie header.
     */
    public static void applyOptions(HttpRequest request, AuthRequestOption option) {
        for (Map.Entry<String, String> e : option.getExtraParams().entrySet()) {
            request.putHeader(e.getKey(), e.getValue());
        }
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, String> e : option.getCookies().entrySet()) {
            if (cookies.length() > 0) {
                cookies.append("; ");
            }
            cookies.append(e.getKey()).append('=').append(e.getValue());
        }
        if (cookies.length() > 0) {
            request.putHeader("Cookie", cookies.toString());
        }
    }

    /**
     * The "name=value" part of a cookie string ("a=1; name=value; b=2") for the name, or null
     * when the string has none.
     */
    public static String extractCookie(String cookies, String name) {
        if (cookies == null) {
            return null;
        }
        for (String part : cookies.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                return p;
            }
        }
        return null;
    }

    /** Expires the session cookies (npsso, dars) the jar holds for the uri. */
    public static void clearSessionCookie(WebCookieManager jar, Uri uri) {
        for (String name : SESSION_COOKIES) {
            jar.setCookieForUri(uri, name + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=" + uri.getPath());
        }
        jar.flushCookies();
    }
}
