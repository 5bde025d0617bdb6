/*
 * Wraps a native object from siepsapputil behind an int handle. init creates it once from a
 * Context. getIv, getKey and substitute then pass that handle to their native counterparts, so
 * init must run first. Library load failures are only logged.
 */
package com.draratro.sie.metropolis.secure;

import android.content.Context;
import android.util.Log;

public class SecureKey {
  private final static String TAG = SecureKey.class.getSimpleName();

  static {
    try {
      System.loadLibrary("c++_shared");
      System.loadLibrary("siepsapputil");
    } catch (SecurityException e) {
      Log.w(TAG, "Failed to load resource: SE");
    } catch (UnsatisfiedLinkError e) {
      Log.w(TAG, "Failed to load resource: ULE");
    } catch (NullPointerException e) {
      Log.w(TAG, "Failed to load resource: NPE");
    }
  }

  /**
   * Zero means not initialised; init calls initNative only while the handle is still zero.
   */
  public int handle = 0;

  public byte[] getIv(){
    return getIvNative(handle);
  };
  public byte[] getKey(){
    return getKeyNative(handle);
  };

  public void init(Context context) {
    if(handle == 0){
      handle = initNative(context);
    }
  }

  public byte[] substitute(byte[] value) {
    // If init has not run, handle 0 is passed to the native call.
    return substituteNative(handle, value);
  }

  public native byte[] getIvNative(int handle);

  public native byte[] getKeyNative(int handle);

  public native int initNative(Context context);

  public native byte[] substituteNative(int handle, byte[] value);

  public native void releaseNative(int handle);
}
