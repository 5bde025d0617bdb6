/*
 * Turns the most recently stored Intent into a deep-link string that JavaScript reads through
 * getDeepLink. setParam keeps a clone of each intent in a static field, either when called
 * directly or from onNewIntent, and clear drops it. Image and text shares are rewritten into
 * ShareMessage links with URL-encoded parameters. View links are passed on only when they start
 * with an allowed prefix, unless noUseWhiteList has been called. The stored intent and the
 * allow-list switch are both static, so every instance shares them.
 */
package com.draratro.sie.metropolis.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

@ReactModule(name = InComingDeepLinkModule.NAME)
public class InComingDeepLinkModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  public static final String NAME = "InComingDeepLinkModule";
  private final ReactApplicationContext reactContext;
  private static final String SHARED_DEEP_LINK_PREFIX = "scepsapp://v2/ShareMessage/?";
  private static final String SHARED_IMAGE_URI = "sharedImageUri=";
  private static final String SHARED_TEXT = "sharedText=";
  private static final String SHARED_MIME_TYPE = "sharedMIMEType=";
  private static final String SHARED_Error = "error=";
  private static final String CHECKOUT_DEEP_LINK_PREFIX = "scepsapp://v2/./Checkout";
  private static final String CHECKOUT_DEEP_LINK_PREFIX_ALTERNATE = "scepsapp://v2/Checkout";

  private static final String SHARED_PARTY_DEEP_LINK_PREFIX = "scepsapp://v2/./Party";

  /**
   * Kept until clear runs; getDeepLink reads it without consuming it, so repeated calls return the
   * same link.
   */
  private static Intent shareIntent;

  private static final List<String> DEEP_LINK_NAVIGATION_PREFIX_WHITE_LIST =
      Arrays.asList(
          CHECKOUT_DEEP_LINK_PREFIX,
          CHECKOUT_DEEP_LINK_PREFIX_ALTERNATE,
          SHARED_PARTY_DEEP_LINK_PREFIX
      );

  /**
   * Once noUseWhiteList sets this, nothing in this class turns it back off.
   */
  private static boolean noUseWhiteList = false;

  public InComingDeepLinkModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // This registration routes onNewIntent from the running activity into setParam.
    reactContext.addActivityEventListener(this);
  }

  public static void noUseWhiteList() {
    InComingDeepLinkModule.noUseWhiteList = true;
  }

  @Override
  public void onNewIntent(Intent intent) {
    setParam(intent);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void onActivityResult(Activity activity, int i, int i1, Intent intent) {
    // Do nothing.
  }

  @ReactMethod
  public void getDeepLink(Promise promise) {
    String deepLink = "";
    // When nothing is stored the promise resolves null. This differs from the empty string
    // returned when an intent matches no case.
    if (shareIntent == null) {
      promise.resolve(null);
      return;
    }
    String action = shareIntent.getAction();
    String type = shareIntent.getType();

    Uri deepLinkUri = shareIntent.getData();

    try {
      // Order matters: image sends are checked first, then text sends, and the data URI is used
      // only for intents that are neither.
      if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
        Uri fileUri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The MIME type comes from the content resolver for the stream, not from the intent's
        // type.
        String mimeType = this.reactContext.getContentResolver().getType(fileUri);
        deepLink = SHARED_DEEP_LINK_PREFIX + SHARED_IMAGE_URI +
            URLEncoder.encode(fileUri.toString(), "UTF-8") +
            "&" + SHARED_MIME_TYPE +
            URLEncoder.encode(mimeType, "UTF-8") +
            "&" + SHARED_TEXT;
      } else if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("text/")) {
        String text = shareIntent.getStringExtra(Intent.EXTRA_TEXT);
        // This mirrors the image format: the text is encoded and sharedImageUri is left empty at
        // the end.
        deepLink = SHARED_DEEP_LINK_PREFIX +
            SHARED_TEXT +
            URLEncoder.encode(text, "UTF-8") +
            "&" + SHARED_IMAGE_URI;
      } else if (deepLinkUri != null) {
        String uri = deepLinkUri.toString();
        // Matching is a plain startsWith on the raw string. A URI that matches no prefix leaves
        // deepLink empty.
        if (noUseWhiteList || DEEP_LINK_NAVIGATION_PREFIX_WHITE_LIST.stream()
          .anyMatch(prefix -> uri.startsWith(prefix))) {
          // Checkout links are passed on without decoding
          if (uri.contains("Checkout")) {
            deepLink = uri;
          } else {
            // Other allowed links are fully URL-decoded, so %20 and + both become spaces.
            deepLink = URLDecoder.decode(uri, "UTF-8");
          }
        }
      }
    } catch (Exception e) {
      // Any failure, such as a null extra reaching URLEncoder, becomes a ShareMessage link
      // carrying error= and the exception text. The promise is therefore resolved, never rejected.
      deepLink = SHARED_DEEP_LINK_PREFIX + SHARED_Error + e.toString();
    }
    promise.resolve(deepLink);
  }

  @ReactMethod
  public void clear() {
    shareIntent = null;
  }

  @ReactMethod
  public void clearNotificationLaunchIntent() {
      Activity currentActivity = getCurrentActivity();
      if ((currentActivity != null) && (currentActivity.getIntent() != null)) {
          // Removes the notification extra from the launching activity's intent, so later reads of
          // that intent no longer see it.
          currentActivity.getIntent().removeExtra("notification");
      }
  }

  public static void setParam(Intent intent) {
    // A clone is stored so that later changes to the caller's intent do not alter what getDeepLink
    // reads. The intent must not be null.
    shareIntent = (Intent) intent.clone();
  }
}
