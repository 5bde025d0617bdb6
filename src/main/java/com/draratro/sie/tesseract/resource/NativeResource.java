/*
 * Exposes one native lookup that returns a string for a key from the library loaded in the static
 * block.
 */
package com.draratro.sie.tesseract.resource;

import android.util.Log;

/**
 * JNI access to resources held in the native library.
 */
public class NativeResource {
    private static final String TAG = NativeResource.class.getSimpleName();

    // Load "libsiepsappres.so"
    static {
        // A failed load is only logged; later calls to get then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("siepsappres");
        } catch (SecurityException e) {
            Log.w(TAG, "Failed to load resource: SE");
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Failed to load resource: ULE");
        } catch (NullPointerException e) {
            Log.w(TAG, "Failed to load resource: NPE");
        }
    }

    public static native String get(final String key);
}
