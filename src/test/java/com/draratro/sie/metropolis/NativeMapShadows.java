/*
 * Keeps React Native's native map and array storage in Java maps and lists, so modules can build
 * and read bridge data under Robolectric. Each shadow keeps its entries in a values field.
 * Writable shadows add raw values; readable ones hand them out through the import methods, with
 * numbers turned into doubles and a ReadableType for each entry. readable builds nested bridge
 * objects from plain maps and lists, which is how JavaScript arguments reach a module, and values
 * reads a map's entries back. The writable shadows extend the readable ones, which extend Map_ or
 * Array_, so every shadow here can be cast to one of those two.
 */
package com.draratro.sie.metropolis;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for React Native's native bridge maps and arrays (ReadableNativeMap, ReadableNativeArray and
 * their writable kinds), whose storage is in React Native's native library: here it is Java, they are read as the
 * native side hands them over (numbers as doubles), and they print as JavaScript would receive them.
 * robolectric.properties names these shadows.
 */
public final class NativeMapShadows {
    private NativeMapShadows() {
    }

    @Implements(ReactBridge.class)
    public static class Bridge {
        /**
         * Replaces ReactBridge's static setup with nothing, so the bridge classes load without
         * React Native's native library.
         */
        @Implementation
        public static void staticInit() {
        }
    }

    @Implements(NativeMap.class)
    public static class Map_ {
        /**
         * A LinkedHashMap keeps keys in the order they were put, which fixes the order that
         * toString prints and the tests compare.
         */
        final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        @Override
        public String toString() {
            // Prints the values as stored, without the conversion to doubles that importValues
            // applies.
            return values.toString();
        }
    }

    @Implements(ReadableNativeMap.class)
    public static class ReadableMap_ extends Map_ {
        /**
         * Keys, values and types come from the same map in the same iteration order, so the three
         * arrays line up by index.
         */
        @Implementation protected String[] importKeys() { return values.keySet().toArray(new String[0]); }
        @Implementation protected Object[] importValues() { return values.values().stream().map(NativeMapShadows::imported).toArray(); }
        @Implementation protected Object[] importTypes() { return values.values().stream().map(NativeMapShadows::type).toArray(); }
    }

    @Implements(WritableNativeMap.class)
    public static class WritableMap_ extends ReadableMap_ {
        @Implementation public void putBoolean(String key, boolean value) { values.put(key, value); }
        /**
         * Values are kept as passed in; numbers are turned into doubles only when they are read.
         */
        @Implementation public void putDouble(String key, double value) { values.put(key, value); }
        @Implementation public void putInt(String key, int value) { values.put(key, value); }
        @Implementation public void putLong(String key, long value) { values.put(key, value); }
        /**
         * LinkedHashMap accepts a null value, and type reports it as Null.
         */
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

    @Implements(ReadableNativeArray.class)
    public static class ReadableArray_ extends Array_ {
        /**
         * As with maps, element i of both arrays describes the same entry.
         */
        @Implementation protected Object[] importArray() { return values.stream().map(NativeMapShadows::imported).toArray(); }
        @Implementation protected Object[] importTypeArray() { return values.stream().map(NativeMapShadows::type).toArray(); }
    }

    @Implements(WritableNativeArray.class)
    public static class WritableArray_ extends ReadableArray_ {
        @Implementation public void pushNull() { values.add(null); }
        @Implementation public void pushBoolean(boolean value) { values.add(value); }
        @Implementation public void pushDouble(double value) { values.add(value); }
        @Implementation public void pushInt(int value) { values.add(value); }
        @Implementation public void pushLong(long value) { values.add(value); }
        @Implementation public void pushString(String value) { values.add(value); }
        @Implementation protected void pushNativeArray(ReadableNativeArray value) { values.add(value); }
        @Implementation protected void pushNativeMap(ReadableNativeMap value) { values.add(value); }
    }

    /** A value as React Native's native side hands it to Java: a number as a Double. */
    private static Object imported(Object value) {
        // An Integer 7 becomes 7.0, and a Long likewise becomes a Double; values that are not
        // numbers pass unchanged.
        return value instanceof Number ? ((Number) value).doubleValue() : value;
    }

    private static ReadableType type(Object value) {
        // The checks run in order: anything that is not null, a Boolean, a Number, a String or a
        // ReadableNativeMap is typed Array, so only lists belong there.
        return value == null ? ReadableType.Null : value instanceof Boolean ? ReadableType.Boolean
                : value instanceof Number ? ReadableType.Number : value instanceof String ? ReadableType.String
                : value instanceof ReadableNativeMap ? ReadableType.Map : ReadableType.Array;
    }

    /** A JavaScript object as the bridge hands it to a native method: a ReadableNativeMap (nested ones too). */
    public static ReadableNativeMap readable(Map<String, ?> map) {
        // The constructor gets null HybridData, where the real class would hold its native
        // storage; the shadow's map takes its place. Each value goes through bridged, so nested
        // maps and lists become bridge objects too.
        ReadableNativeMap readable = ReflectionHelpers.callConstructor(ReadableNativeMap.class, ClassParameter.from(HybridData.class, null));
        map.forEach((key, value) -> values(readable).put(key, bridged(value)));
        return readable;
    }

    /** A JavaScript array as the bridge hands it to a native method: a ReadableNativeArray. */
    public static ReadableNativeArray readable(List<?> list) {
        ReadableNativeArray readable = ReflectionHelpers.callConstructor(ReadableNativeArray.class, ClassParameter.from(HybridData.class, null));
        // Same for arrays: elements are added to the shadow's list in the given order.
        list.forEach(value -> ((Array_) Shadow.extract(readable)).values.add(bridged(value)));
        return readable;
    }

    private static Object bridged(Object value) {
        // Recurses into Map and List values and turns leaf numbers into doubles, as imported does.
        return value instanceof Map ? readable((Map<String, ?>) value) : value instanceof List ? readable((List<?>) value) : imported(value);
    }

    /** The values put into a native map (for tests). */
    public static Map<String, Object> values(NativeMap map) {
        // Works for any NativeMap, because every map shadow here extends Map_.
        return ((Map_) Shadow.extract(map)).values;
    }
}
