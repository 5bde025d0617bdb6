/*
 * Builds a three-entry map by wrapping each key-value pair in a Map.Entry and passing them to
 * MapFactory.ofEntries.
 */
package web;

import com.ralverio.message.MapFactory;

import java.util.AbstractMap;
import java.util.Map;

public final class MapUtils {
    public static Map mapOf(Object key1, Object value1, Object key2, Object value2, Object key3, Object value3) {
        return MapFactory.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<>(key1, value1), new AbstractMap.SimpleEntry<>(key2, value2),
                new AbstractMap.SimpleEntry<>(key3, value3)});
    }
}
