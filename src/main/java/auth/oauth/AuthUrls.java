package auth.oauth;

import android.net.Uri;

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
