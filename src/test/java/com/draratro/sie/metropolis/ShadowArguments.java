/*
 * Robolectric shadow that makes Arguments.createMap and createArray return JavaOnlyMap and
 * JavaOnlyArray. Bridge code then builds its maps and arrays in plain Java, and the harness can
 * read them back.
 */
package com.draratro.sie.metropolis;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The JavaScript host's maps and arrays: React Native's native ones need its native library.
 */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
