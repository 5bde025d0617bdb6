/*
 * Builds and writes session cookies for the npsso and dars tokens, and wraps those tokens in JSON
 * replies. buildCookieMap nests its data as cookie name to a value map under "fqt", "3GB" and
 * "xUe". writeCookies reads that same shape from nested Bundles, renders each entry as a
 * Set-Cookie style string and hands the strings to the WebCookieManager. No state is shared beyond
 * the expiry constant fixed at class load.
 */
package app.util;

import auth.oauth.AuthUrls;

import web.WebCookieManager;

import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCookies {
    private static final Long defaultAgeMillis = 34560000000L;
    /**
     * This is an absolute timestamp computed once when the class loads, so every later call uses
     * the same moment rather than one counted from the call.
     */
    private static final Long defaultExpiryAtLoad = new Date().getTime() + 34560000000L;

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; the month name is
     * English whatever the default locale, e.g. 0 gives "1 Jan 1970 00:00:00 GMT".
     */
    private static String formatHttpDate(long timestamp) {
        DateFormat javaSDateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        javaSDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        return javaSDateFormat.format(new Date(timestamp));
    }

    private static String npssoCookie(String token) {
        return String.format("npsso=%s", token);
    }

    /**
     * Only a string with exactly one "=" yields an entry, e.g. "npsso=abc" gives {"npsso": {"fqt":
     * "abc", "3GB": true, "xUe": l}}. "a=b=c" or "a" give an empty map, which callers still add.
     */
    private static HashMap<String, Object> parseCookie(String str, Long l) {
        String[] split = str.split("=");
        HashMap<String, Object> hashMap = new HashMap<>();
        if (split.length == 2) {
            hashMap.put(split[0].trim(), buildCookieValues(split[1].trim(), true, l));
        }
        return hashMap;
    }

    /**
     * The "xUe" key is left out when l is null, so writeCookies' default of -1 then skips the
     * expiry.
     */
    private static HashMap<String, Object> buildCookieValues(String str, boolean z, Long l) {
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("fqt", str);
        hashMap.put("3GB", z);
        if (l != null) {
            hashMap.put("xUe", l);
        }
        return hashMap;
    }

    // Turns each nested bundle entry into a cookie string with optional expiry and flags
    public static void writeCookies(Bundle bundle, WebCookieManager webCookieManager) {
        Map<String, Collection<String>> hashMap = new HashMap<>();
        // Each outer key maps to a Bundle of cookies. Keys whose value is not a Bundle, or whose
        // cookies all lack nested Bundles, are left out of the map.
        for (String str : bundle.keySet()) {
            Bundle bundle2 = bundle.getBundle(str);
            if (bundle2 != null) {
                Collection<String> arrayList = new ArrayList<>();
                for (String str2 : bundle2.keySet()) {
                    BaseBundle bundle3 = bundle2.getBundle(str2);
                    if (bundle3 != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(str2);
                        sb.append("=");
                        sb.append(bundle3.getString("fqt"));
                        // Only a positive timestamp adds an expiry, e.g. "npsso=abc; expires=1 Jan
                        // 1970 00:00:01 GMT; secure" for 1000.
                        long j = bundle3.getLong("xUe", -1);
                        if (j > 0) {
                            sb.append("; expires=");
                            sb.append(formatHttpDate(j));
                        }
                        if (bundle3.getBoolean("3GB", false)) {
                            sb.append("; secure");
                        }
                        // Only the cookie named exactly "dars" is marked HttpOnly.
                        if (str2.equals("dars")) {
                            sb.append("; HttpOnly");
                        }
                        arrayList.add(sb.toString());
                    }
                }
                if (arrayList.size() > 0) {
                    hashMap.put(str, arrayList);
                }
            }
        }
        webCookieManager.setCookies(hashMap).flushCookies();
    }

    public static JSONObject authResponse(String authToken) throws JSONException {
        JSONObject response = new JSONObject();
        // A null token is stored as JSONObject.NULL, so the "authResponse" key is always present,
        // e.g. {"authResponse": null}.
        response.put("authResponse", authToken == null ? JSONObject.NULL : authToken);
        return response;
    }

    public static JSONObject loginResponse(String sso, String dars) throws JSONException {
        JSONObject sso_token = new JSONObject();
        sso_token.put("npsso", sso != null ? sso : JSONObject.NULL);
        sso_token.put("dars", dars == null ? JSONObject.NULL : dars);
        JSONObject response = new JSONObject();
        // The top-level authResponse repeats the sso value given to ssoTokenWithDARS.npsso.
        response.put("authResponse", sso == null ? JSONObject.NULL : sso);
        response.put("ssoTokenWithDARS", sso_token);
        return response;
    }

    public static HashMap<String, ArrayList<Object>> buildCookieMap(Uri baseUri, String location, Long ageInMillis, String optSSO, Long optAgeInMillis) {
        HashMap<String, ArrayList<Object>> val = new HashMap<>();
        ArrayList<Object> cookieStrings = new ArrayList<>();
        // An empty or null optSSO makes the npsso cookie come from the location; otherwise it is
        // built from optSSO directly.
        String sso_cookie = TextUtils.isEmpty(optSSO) ? AuthUrls.extractCookie(location, "npsso") : npssoCookie(optSSO);
        // Whichever Long is chosen is stored unchanged under "xUe", which writeCookies formats as
        // an absolute date.
        Long expiry = optAgeInMillis != null ? optAgeInMillis : ageInMillis;
        if (!TextUtils.isEmpty(sso_cookie)) {
            cookieStrings.add(parseCookie(sso_cookie, expiry));
        }
        String dars_cookie = AuthUrls.extractCookie(location, "dars");
        if (!TextUtils.isEmpty(dars_cookie)) {
            cookieStrings.add(parseCookie(dars_cookie, defaultExpiryAtLoad));
        }
        // The list is stored under the base URI even when both cookies were missing and it is
        // empty.
        val.put(baseUri.toString(), cookieStrings);
        return val;
    }
}
