/*
 * Builds a nested map describing one shared cookie, keyed first by the request host and then by
 * the cookie name. The innermost entry, from createCookieEntry, holds the value, a flag and an
 * optional expiration.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.net.Uri;
import android.text.TextUtils;

import auth.oauth.AuthUrls;

import java.util.HashMap;

/**
 * Shared cookie utilities.
 *
 */
public class SharedCookieUtils {

    private static HashMap<String, Object> createCookieEntry(
            final String value,
            final boolean keySet3GB,
            final Long expirationMsec) {
        final HashMap<String, Object> entry = new HashMap<String, Object>();

        entry.put("fqt", value);
        entry.put("3GB", Boolean.valueOf(keySet3GB));

        if (expirationMsec != null) {
            entry.put("xUe", expirationMsec);
        }

        return entry;
    }

    public static HashMap<String, Object> newSharedCookieMap(
            final Uri requestUri,
            final String cookieValue,
            final Long expirationMsec) {
        HashMap<String, Object> requestMap;

        requestMap = new HashMap<String, Object>();
        final String npsso = AuthUrls.extractNpsso(cookieValue);

        // The extracted text must be a single name=value pair: "a=b" gives name "a" and value "b".
        // A value that itself contains "=" splits into more than two parts and leaves the map
        // empty, as does an empty extraction.
        if (!TextUtils.isEmpty(npsso)) {
            final String[] cookieSplit = npsso.split("=");
            if (cookieSplit.length == 2) {
                final String key = cookieSplit[0].trim();
                final HashMap<String, Object> value = createCookieEntry(
                        cookieSplit[1].trim(), true, expirationMsec);
                final HashMap<String, Object> sourceData = new HashMap<String, Object>();

                sourceData.put(key, value);
                requestMap.put(requestUri.getHost(), sourceData);
            }
        }

        return requestMap;
    }

}
