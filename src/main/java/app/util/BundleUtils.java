/*
 * Converts between Android Bundles and Java maps. bundleToMap flattens one level of a bundle into
 * strings. mapToBundle walks a map recursively, storing primitives, strings and nested maps, and
 * turns a collection of maps into a single nested bundle.
 */
package app.util;

import android.os.Bundle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class BundleUtils {

    /**
     * A null bundle yields an empty map. Keys whose value is null are left out, and other values
     * become their String.valueOf text, so a nested Bundle becomes its toString text.
     */
    public static Map<String, String> bundleToMap(Bundle bundle) {
        Map<String, String> data = new HashMap<>();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {

                Object bundleValue = bundle.get(key);
                if (bundleValue != null) {
                    data.put(key, String.valueOf(bundleValue));
                }
            }
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public static Bundle mapToBundle(Map<String, ?> map) {
        Bundle bundle = new Bundle();

        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = map.get(key);
            if (value instanceof Map) {
                Bundle subBundle = mapToBundle((Map<String, ?>) value);
                bundle.putBundle(key, subBundle);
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
            } else if (value instanceof Collection) {
                // Each element must be a Map whose values are themselves maps, and every inner key
                // becomes one sub-bundle entry, so a key repeated in a later element overwrites
                // the earlier one. For example, a list holding {a:{x:1}} and {b:{y:2}} yields one
                // bundle with entries a and b.
                Collection collection = (Collection) value;
                Bundle subBundle = new Bundle();
                Iterator safeIterator = collection.iterator();
                while (safeIterator.hasNext()) {
                    Map<String, Object> subMap = (Map<String, Object>) safeIterator.next();
                    Iterator<Map.Entry<String, Object>> subMapEntries = subMap.entrySet().iterator();
                    while (subMapEntries.hasNext()) {
                        Map.Entry<String, Object> entry = subMapEntries.next();
                        Bundle entryValueBundle = mapToBundle((Map<String, ?>) entry.getValue());
                        subBundle.putBundle(entry.getKey(), entryValueBundle);
                    }
                }
                bundle.putBundle(key, subBundle);
            }
        }
        return bundle;
    }
}
