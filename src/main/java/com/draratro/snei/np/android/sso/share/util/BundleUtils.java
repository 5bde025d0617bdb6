/*
 * Converts between Android Bundles and maps in both directions. bundle2Map flattens one level of a
 * Bundle into strings, while map2Bundle rebuilds typed Bundle entries from a map and recurses into
 * nested maps, so a round trip does not bring back the original value types.
 */
package com.draratro.snei.np.android.sso.share.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class BundleUtils {

    /**
     * A null bundle yields an empty map and null values are skipped; every other value, including
     * a nested Bundle, becomes its String.valueOf text, so an int 5 comes back as "5".
     */
    public static Map<String, String> bundle2Map(final Bundle bundle) {
        final Map<String, String> map = new HashMap<String, String>();

        if (bundle != null) {
            for (final String key : bundle.keySet()) {
                final Object value = bundle.get(key);

                if (value != null) {
                    map.put(key, String.valueOf(value));
                }
            }
        }

        return map;
    }

    /**
     * Values are tested against the listed types in order, maps first: {"a": 1, "b": {"c": true}}
     * gives int a and a nested Bundle b holding boolean c. Nulls and values of unlisted types are
     * dropped silently, and a null map throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public static Bundle map2Bundle(final Map<String, ?> map) {
        final Bundle bundle = new Bundle();

        for (final Map.Entry<String, ?> entry : map.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            if (value instanceof Map<?, ?>) {
                bundle.putBundle(key, map2Bundle((Map<String, ?>) value));
            } else if (value instanceof Short) {
                bundle.putShort(key, (Short) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Byte) {
                bundle.putByte(key, (Byte) value);
            }
        }

        return bundle;
    }

}
