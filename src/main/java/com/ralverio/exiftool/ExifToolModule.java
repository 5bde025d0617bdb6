/*
 * React Native module that sets an image file's original-capture EXIF date to the current device
 * time, settling a JavaScript promise with the outcome.
 */
package com.ralverio.exiftool;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@ReactModule(name = ExifToolModule.NAME)
public class ExifToolModule extends ReactContextBaseJavaModule {
  /**
   * JavaScript finds the module by this string.
   */
  public static final String NAME = "ExifTool";

  public ExifToolModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }


  // Stamps the image's original capture time with the current time.
  @ReactMethod
  public void overrideImageMeta(String filePath, final Promise promise) {
    try {
      ExifInterface exif = new ExifInterface(filePath);

      Date date = new Date();
      // Locale.US keeps the digits ASCII on any device locale, matching EXIF's colon-separated
      // date format.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

      String formattedDate = sdf.format(date);

      exif.setAttribute("DateTimeOriginal", formattedDate);

      // Edits stay in memory until this writes them back to the file.
      exif.saveAttributes();

      promise.resolve(null);

    } catch (Exception e) {
      // Any failure while opening or saving rejects the promise.
      promise.reject(e);
    }
  }
}
