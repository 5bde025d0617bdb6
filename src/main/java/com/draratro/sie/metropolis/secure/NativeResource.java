/*
 * Loads c++_shared and then siepsappres once, when the class initialises, and exposes a static
 * native get that returns a string for a key. If the first load fails, the second is not
 * attempted. Load failures are only logged.
 */
package com.draratro.sie.metropolis.secure;

import android.util.Log;

public class NativeResource {
  private final static String TAG = NativeResource.class.getSimpleName();

  static {
    try {
      System.loadLibrary("c++_shared");
      System.loadLibrary("siepsappres");
    } catch (SecurityException e) {
      Log.w(TAG, "Failed to load resource: SE");
    } catch (UnsatisfiedLinkError e) {
      Log.w(TAG, "Failed to load resource: ULE");
    } catch (NullPointerException e) {
      Log.w(TAG, "Failed to load resource: NPE");
    }
  }

  public static native String get(String key);
}
