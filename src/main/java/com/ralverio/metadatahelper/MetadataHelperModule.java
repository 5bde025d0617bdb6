/*
 * Rewrites capture-date metadata: images get their EXIF DateTimeOriginal set to the current time
 * in Java, while videos are handled by a native function from the metadata_helper library, which
 * is loaded once when the class is first initialized.
 */
package com.ralverio.metadatahelper;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@ReactModule(name = MetadataHelperModule.NAME)
public class MetadataHelperModule extends ReactContextBaseJavaModule {
  static {
    // Must be loaded before nativeOverrideVideoMeta can be called; if the library is missing,
    // class initialization fails.
    System.loadLibrary("metadata_helper");
  }
  public static final String NAME = "PSMMetadataHelper";
  public MetadataHelperModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  /**
   * Returns 0 on success, and overrideVideoMeta treats any other value as a failure.
   */
  public native int nativeOverrideVideoMeta(String uriString);

  @ReactMethod
  public void overrideImageMeta(String uriString, Promise promise){
    try{
      ExifInterface exif = new ExifInterface(uriString);
      Date now = new Date();
      // EXIF's date format, with Locale.US so digits stay ASCII whatever the device locale.
      SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
      String currentDate = format.format(now);
      exif.setAttribute("DateTimeOriginal", currentDate);
      // Writes the changed attributes back to the file; without this the new date is not saved.
      exif.saveAttributes();
      promise.resolve(null);
    }
    catch (Exception e){
      promise.reject(e);
    }
  }
  @ReactMethod
  public void overrideVideoMeta(String uriString, Promise promise){
    int ret = this.nativeOverrideVideoMeta(uriString);
    if(ret == 0){
     promise.resolve(null);
    }
    else{
      promise.reject(new Exception("Override failed"));
    }
  }
}
