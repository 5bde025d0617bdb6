/*
 * Static converters in both directions. Going out, values are checked by type in a fixed order and
 * nested maps, lists and arrays are converted recursively. Coming back, React Native's own
 * toArrayList and toHashMap are used.
 */
package telemetry;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Map;

/**
 * Converts telemetry payloads between plain Java values and React Native's bridge types.
 */
public class TelemetryReporter {

    public static WritableArray toWritableArray(Object[] values) {
        WritableArray array = Arguments.createArray();
        // The checks run in this order for each element: null, Boolean, Number, Map, List,
        // Object[], then toString.
        for (Object value : values) {
            if (value == null) {
                array.pushNull();
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                // Every Number becomes a double. A long above 2^53 rounds, so 9007199254740993
                // arrives as 9007199254740992.
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof Map) {
                // The cast is unchecked. A nested map with a non-String key throws
                // ClassCastException when toWritableMap reads that key.
                array.pushMap(toWritableMap((Map<String, Object>) value));
            } else if (value instanceof List) {
                array.pushArray(toWritableArray(((List<?>) value).toArray()));
            } else if (value instanceof Object[]) {
                // Only object arrays match here. A primitive array such as int[] falls through to
                // toString.
                array.pushArray(toWritableArray((Object[]) value));
            } else {
                // Any other type, such as an enum or a Date, is sent as its toString text.
                array.pushString(value.toString());
            }
        }
        return array;
    }

    public static WritableMap toWritableMap(Map<String, Object> values) {
        WritableMap map = Arguments.createMap();
        // Each entry goes through the same type checks, in the same order, as toWritableArray.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                map.putNull(key);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Map) {
                map.putMap(key, toWritableMap((Map<String, Object>) value));
            } else if (value instanceof List) {
                map.putArray(key, toWritableArray(((List<?>) value).toArray()));
            } else if (value instanceof Object[]) {
                map.putArray(key, toWritableArray((Object[]) value));
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    public static Object[] toArray(ReadableArray array) {
        // Numbers read back from the bridge arrive as Double, whatever type they had before the
        // round trip.
        return array.toArrayList().toArray();
    }

    public static Map<String, Object> toMap(ReadableMap map) {
        // Nested maps and arrays come back as HashMap and ArrayList, not as Object[].
        return map.toHashMap();
    }
}
