/*
 * Exposes the "Message" native module to JavaScript: it sums a GIF's frame delays, identifies a
 * text's likely languages with ML Kit, hands image resizing to ImageProcessor on background
 * threads, and opens the system calendar insert screen. The calendar method reports through a
 * Callback, the others through a Promise. It stores its Callback and start time in fields that the
 * activity-result listener reads when the calendar screen returns, so showEventEditView must run
 * before that result arrives.
 */
package com.ralverio.message;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import util.StringUtils;
import image.ImageProcessor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.languageid.IdentifiedLanguage;
import com.google.mlkit.nl.languageid.LanguageIdentification;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public class MessageModule extends ReactContextBaseJavaModule {

  /**
   * Error codes for promise.reject; E_NOT_FOUND is used only for FileNotFoundException from image
   * processing.
   */
  private static final String E_GENERAL = "General";
  private static final String E_NOT_FOUND = "NotFound";
  private final ReactApplicationContext reactContext;
  private long previousCalendarEventId;
  /**
   * Set by showEventEditView and invoked by the listener; a later call replaces the callback of an
   * earlier pending one.
   */
  private Callback calendarCallback;
  private int calendarTimestamp;
  /**
   * Registered in showEventEditView; it reacts only to request code 10000, the same value as the
   * 0x2710 used when starting the calendar activity.
   */
  BaseActivityEventListener listener =
      new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
          if (requestCode == 10000) {
            boolean saved = false;

            // Only RESULT_OK counts as saved; RESULT_CANCELED and any other result code leave
            // saved false, so canceled is always its inverse.
            if (resultCode == Activity.RESULT_OK) {
              saved = true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
              saved = false;
            }

            WritableMap map = new WritableNativeMap();
            map.putBoolean("saved", saved);
            map.putBoolean("canceled", !saved);
            // Echoes the start time in seconds, as it was passed to showEventEditView.
            map.putInt("startTime", calendarTimestamp);
            calendarCallback.invoke(map);
          }
        }

        @Override
        public void onNewIntent(Intent intent) {}
      };

  @Override
  public String getName() {
    return "Message";
  }

  public MessageModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @ReactMethod
  public void getGifDuration(String uri, final Promise promise) {
    try {
      if (StringUtils.isEmpty(uri)) {
        promise.reject(E_GENERAL, "Uri is null or empty.");
        return;
      }

      // Only file and content URIs can be turned into a local path below.
      if (!uri.startsWith("file:///") && !uri.startsWith("content://")) {
        promise.reject(E_GENERAL, "Uri scheme is not supported.");
        return;
      }

      Uri imageUri = Uri.parse(uri);
      Path filePath = null;

      // update filePath
      if (Objects.equals(imageUri.getScheme(), "content")) {
        // For content URIs the MediaStore DATA column supplies the file path; if the query returns
        // no row, filePath stays null, reading it throws, and the outer catch turns that into a
        // rejection.
        String[] projection = {MediaStore.Images.ImageColumns.DATA};
        try (Cursor cursor =
            this.reactContext.getContentResolver().query(imageUri, projection, null, null, null)) {
          if (cursor != null && cursor.moveToFirst()) {
            int columnIndex =
                cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            String filePathString = cursor.getString(columnIndex);
            filePath = new File(filePathString).toPath();
          }
        }
      } else if (Objects.equals(imageUri.getScheme(), "file")) {
        filePath = new File(imageUri.getPath()).toPath();
      }

      // The whole file is read into memory, and the same array feeds both the header parser and
      // the decoder.
      byte[] buffer = java.nio.file.Files.readAllBytes(filePath);

      ByteBuffer input = ByteBuffer.wrap(buffer);

      int duration = 0;
      GifHeaderParser header = new GifHeaderParser();
      header.setData(buffer);
      // The parsed header carries the frame count and per-frame delays that the decoder reports.
      GifHeader header_parser = header.parseHeader();

      // The decoder needs a bitmap provider, built from Glide's shared pool; no frame is decoded
      // here, only delays are read.
      BitmapPool rp = Glide.get(this.reactContext).getBitmapPool();
      GifBitmapProvider ml = new GifBitmapProvider(rp, null);

      StandardGifDecoder gifDecoder = new StandardGifDecoder(ml, header_parser, input);
      int frameCount = gifDecoder.getFrameCount();
      // Duration is the sum of every frame's delay, e.g. three frames of 100, 100 and 50 ms
      // resolve to 250.
      for (int i = 0; i < frameCount; i++) {
        duration += gifDecoder.getDelay(i);
      }

      promise.resolve(duration);
    } catch (Exception ex) {
      // Any failure, including I/O or parse errors, rejects with E_GENERAL.
      promise.reject(E_GENERAL, ex);
    }
  }

  /**
   * Identifies the possible languages of the given text.
   *
   * @param currentText text to identify.
   * @param promise resolved with the identified language tags and confidences.
   */
  @ReactMethod
  public void identifyLanguage(String currentText, final Promise promise) {
    // The ML Kit task completes asynchronously, and either the success or the failure listener
    // settles the promise.
    LanguageIdentification.getClient().identifyPossibleLanguages(currentText).addOnSuccessListener(new OnSuccessListener<List<IdentifiedLanguage>>() {
          @Override
          public void onSuccess(@Nullable List<IdentifiedLanguage> identifiedLanguages) {
            WritableArray writableArray = Arguments.createArray();

            // Each candidate becomes a map of its language tag and confidence, kept in the order
            // ML Kit returns them.
            for (IdentifiedLanguage language : identifiedLanguages) {
              WritableMap langMap = Arguments.createMap();
              langMap.putString("languageTag", language.getLanguageTag());
              langMap.putDouble("confidence", language.getConfidence());
              writableArray.pushMap(langMap);
            }
            promise.resolve(writableArray);
          }
        })
        .addOnFailureListener(
            new OnFailureListener() {
              @Override
              public void onFailure(@NonNull Exception e) {
                // The message string is passed in the position of the rejection code.
                promise.reject("Language identify failed.", e);
              }
            });
  }

  @ReactMethod
  public void reduceImage(ReadableArray items, Promise promise) {
    // Resizing runs on a new thread so the bridge thread isn't blocked; the promise is settled
    // from that thread.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ImageProcessor imageProcessor =
              new ImageProcessor();
          WritableArray pickerResults =
              imageProcessor.resizeImages(reactContext, items);
          promise.resolve(pickerResults);
        } catch (FileNotFoundException e) {
          // A missing file gets its own code, so JS can tell it apart from other errors.
          promise.reject(E_NOT_FOUND, e);
        } catch (Exception e) {
          promise.reject(E_GENERAL, e);
        }
      }
    }).start();
  }

  @ReactMethod
  public void resizeToSquare(String item, Promise promise) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          ImageProcessor imageProcessor =
              new ImageProcessor();
          // trimImage's result map is resolved as it is.
          WritableMap pickerResults = imageProcessor.trimImage(reactContext, item);
          promise.resolve(pickerResults);
        } catch (FileNotFoundException e) {
          promise.reject(E_NOT_FOUND, e);
        } catch (Exception e) {
          promise.reject(E_GENERAL, e);
        }
      }
    }).start();
  }

  @ReactMethod
  public void showEventEditView(final String title, final int startTime, Callback successCallback) {
    // Stored for the activity-result listener, overwriting any earlier call's values.
    this.calendarCallback = successCallback;
    this.calendarTimestamp = startTime;

    // Registers the listener so the calendar screen's result reaches calendarCallback.
    this.reactContext.addActivityEventListener(listener);

    Intent intent = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI);
    // startTime is in seconds; multiplying by 1000L in long arithmetic avoids int overflow, e.g.
    // startTime 1000 gives begin 1000000 and end 4600000.
    long beginTime = startTime * 1000L;
    // one hour, in milliseconds
    long endTime = beginTime + 3600L * 1000L;

    // Prefills begin, end, calendar id and title on the calendar insert screen.
    intent
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
        .putExtra(Events.CALENDAR_ID, 3)
        .putExtra(Events.TITLE, title);

    // If no app handles the insert intent, nothing is started and the callback is not invoked.
    if (intent.resolveActivity(this.reactContext.getPackageManager()) != null) {
      this.reactContext.startActivityForResult(intent, 0x2710, Bundle.EMPTY);
    }
  }
}
