package com.draratro.sie.metropolis;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for React Native's native bridge maps and arrays (WritableNativeMap and
 * WritableNativeArray), whose storage is in React Native's native library: here it is Java, and
 * they print as JavaScript would receive them. robolectric.properties names these shadows.
 */
public final class NativeMapShadows {
    private NativeMapShadows() {
    }

    @Implements(ReactBridge.class)
    public static class Bridge {
        @Implementation
        public static void staticInit() {
        }
    }

    @Implements(NativeMap.class)
    public static class Map_ {
        final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        @Override
        public String toString() {
            return values.toString();
        }
    }

    @Implements(WritableNativeMap.class)
    public static class WritableMap_ extends Map_ {
        @Implementation public void putBoolean(String key, boolean value) { values.put(key, value); }
        @Implementation public void putDouble(String key, double value) { values.put(key, value); }
        @Implementation public void putInt(String key, int value) { values.put(key, value); }
        @Implementation public void putLong(String key, long value) { values.put(key, value); }
        @Implementation public void putNull(String key) { values.put(key, null); }
        @Implementation public void putString(String key, String value) { values.put(key, value); }
        @Implementation protected void putNativeMap(String key, ReadableNativeMap value) { values.put(key, value); }
        @Implementation protected void putNativeArray(String key, ReadableNativeArray value) { values.put(key, value); }
    }

    @Implements(NativeArray.class)
    public static class Array_ {
        final List<Object> values = new ArrayList<>();

        @Implementation
        @Override
        public String toString() {
            return values.toString();
        }
    }

    @Implements(WritableNativeArray.class)
    public static class WritableArray_ extends Array_ {
        @Implementation public void pushNull() { values.add(null); }
        @Implementation public void pushBoolean(boolean value) { values.add(value); }
        @Implementation public void pushDouble(double value) { values.add(value); }
        @Implementation public void pushInt(int value) { values.add(value); }
        @Implementation public void pushLong(long value) { values.add(value); }
        @Implementation public void pushString(String value) { values.add(value); }
        @Implementation protected void pushNativeArray(ReadableNativeArray value) { values.add(value); }
        @Implementation protected void pushNativeMap(ReadableNativeMap value) { values.add(value); }
    }

    /** The values put into a native map (for tests). */
    public static Map<String, Object> values(NativeMap map) {
        return ((Map_) Shadow.extract(map)).values;
    }
}
