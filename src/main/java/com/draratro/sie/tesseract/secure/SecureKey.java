/*
 * Wraps native key material behind an integer token. init obtains the token once, and getKey,
 * getIV and substitute pass it to the matching native call. The native library is loaded in the
 * static block, and a load failure is only logged.
 */
package com.draratro.sie.tesseract.secure;

import android.content.Context;
import android.util.Log;

public class SecureKey {
    /**
     * Logging tag
     */
    private static final String TAG = SecureKey.class.getSimpleName();

    /**
     * Security token
     */
    public int mToken;

    /**
     * Returns the token that identifies this key context in the later native calls.
     */
    public native int initNative(final Context context);
    public native byte[] getKeyNative(int token);
    public native byte[] getIvNative(int token);
    public native byte[] substituteNative(int token, final byte[] encoded);
    public native void releaseNative(int token);

    // Load "libsiepsapputil.so"
    static {
        try {
            System.loadLibrary("siepsapputil");
        } catch (SecurityException e) {
            Log.w(TAG, "Failed to load resource: SE");
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Failed to load resource: ULE");
        } catch (NullPointerException e) {
            Log.w(TAG, "Failed to load resource: NPE");
        }
    }

    public SecureKey() {
        mToken = 0;
    }

    public void init(final Context context) {
        // A token of 0 means not yet initialised, so init reaches the native side only until it
        // returns a non-zero token; after that, repeated init calls do nothing.
        if (mToken == 0) {
            mToken = initNative(context);
        }
    }

    public byte[] getKey() { return getKeyNative(mToken); }

    public byte[] getIV() { return getIvNative(mToken); }

    public byte[] substitute(final byte[] encoded) { return substituteNative(mToken, encoded); }
}
