/*
 * Rewrites URI query strings from a Bundle of replacements, on either the main query or a query
 * embedded in the fragment. modifyFragmentUriQuery treats the fragment as a URI of its own, runs
 * modifyQuery on it and writes it back. modifyQuery rebuilds the query from parseQuery's pairs,
 * replacing, dropping or appending keys from the Bundle. getBundleString turns each Bundle value
 * into a string.
 */
package com.draratro.snei.np.android.webapp.client.util;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class UriUtils {

    /**
     * URIのフラグメント内のクエリを削除・追加する<br/>
     * URIのフラグメントのみクエリを編集したい場合はこのメソッドを使用
     * @param uri
     * @param modificationQueryParams
     * @return フラグメントのクエリを編集したURI
     */
    public static Uri modifyFragmentUriQuery(Uri uri, Bundle modificationQueryParams) {
        
        // The fragment is read and written back in encoded form, so existing percent-escapes are
        // kept rather than encoded twice. A missing fragment is treated as empty.
        String encodedFragment = uri.getEncodedFragment();
        Uri fragmentUri = Uri.parse(encodedFragment != null ? encodedFragment : "");
        fragmentUri = modifyQuery(fragmentUri, modificationQueryParams);
        
        Uri.Builder builder = uri.buildUpon();
        builder.encodedFragment(fragmentUri.toString());
        return builder.build();
    }

    /**
     * URIのクエリを削除・追加する<br/>
     * 値がnullのキーはクエリから削除される
     * @param uri
     * @param modificationQueryParams
     * @return クエリを編集したURI
     */
    public static Uri modifyQuery(Uri uri, Bundle modificationQueryParams) {

        Uri.Builder builder = uri.buildUpon();
        builder.clearQuery();

        Set<String> modifiedKeys = new HashSet<String>();

        // Example: query "a=1&b=2&a=3" with Bundle {a:"9", c:null, d:5} gives "a=9&a=9&b=2&d=5".
        // Every occurrence of a takes the new value, c is skipped as null, and d is appended via
        // toString. A null for an existing key such as b would delete it.
        for (Pair<String, String> pair : parseQuery(uri)) {
            final String key = pair.first;

            if (modificationQueryParams.containsKey(key)) {
                modifiedKeys.add(key);
                String value = getBundleString(modificationQueryParams, key);
                if (value == null) {
                    continue;
                }

                builder.appendQueryParameter(key, value);
            } else {
                builder.appendQueryParameter(key, pair.second);
            }
        }

        for (String key : modificationQueryParams.keySet()) {
            if (modifiedKeys.contains(key)) {
                continue;
            }

            String value = getBundleString(modificationQueryParams, key);
            if (value == null) {
                continue;
            }

            builder.appendQueryParameter(key, value);
        }

        return builder.build();
    }

    /**
     * Groups values by key, in order of each key's first appearance, so "a=1&b=2&a=3" becomes a=1,
     * a=3, b=2.
     */
    public static List<Pair<String, String>> parseQuery(Uri uri ){
        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        
        for (String key : uri.getQueryParameterNames()) {
            for (String value : uri.getQueryParameters(key)) {
                parameters.add(new Pair<String, String>(key, value));
            }
        }
        
        return parameters;
    }
    
    private static String getBundleString(Bundle bundle, String key) {

        Object object = bundle.get(key);
        if (object == null) {
            return null;
        }

        return object.toString();
    }
}
