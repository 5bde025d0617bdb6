/*
 * Opens a URL from JavaScript in a Custom Tab on the current activity. The promise settles with
 * true once the tab is launched, false when no activity is attached, or a rejection on error.
 * openURL checks the URL, has buildIntent apply the options map to a fresh builder, then launches
 * on the UI thread.
 */
package com.ralverio.customtabs;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class CustomTabsModule extends ReactContextBaseJavaModule {

  private static final String KEY_SHOW_TITLE = "showTitle";
  private static final String KEY_SET_TOOL_BAR_COLOR = "toolBarColor";
  private static final String KEY_SECONDARY_TOOL_BAR_COLOR = "secondaryToolBarColor";
  private static final String KEY_ENABLE_URL_BAR_HIDING = "enableUrlBarHiding";

  private static final String RN_MODULE_NAME = "CustomTabsManager";

  public CustomTabsModule(final ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return RN_MODULE_NAME;
  }

  @ReactMethod
  public void openURL(final String url, final ReadableMap options, final Promise promise) {
    // TextUtils.isEmpty is true for null as well as "", so both are rejected before any intent is
    // built.
    if (TextUtils.isEmpty(url)) {
      promise.reject(new JSApplicationIllegalArgumentException("Invalid URL: " + url));
      return;
    }

    try {
      // The intent is built before the activity check, so a bad color is rejected even with no
      // activity attached. The JSApplicationIllegalArgumentException from buildIntent lands in the
      // outer catch and is wrapped again in the "Could not open URL" message.
      final CustomTabsIntent customTabsIntent = buildIntent(new CustomTabsIntent.Builder(), options);

      final Activity currentActivity = getCurrentActivity();
      if (currentActivity == null) {
        promise.resolve(false);
        return;
      }

      // launchUrl runs later on the UI thread, so its failures must settle the promise inside the
      // lambda; the outer catch never sees them.
      currentActivity.runOnUiThread(() -> {
        try {
          customTabsIntent.launchUrl(currentActivity, Uri.parse(url));
          promise.resolve(true);
        } catch (final Exception e) {
          promise.reject(new JSApplicationIllegalArgumentException(String.format("Could not open URL '%s': %s", url, e.getMessage())));
        }
      });
    } catch (final Exception e) {
      promise.reject(new JSApplicationIllegalArgumentException(String.format("Could not open URL '%s': %s", url, e.getMessage())));
    }
  }

  CustomTabsIntent buildIntent(final CustomTabsIntent.Builder intentBuilder, final ReadableMap options) {
    // URL bar hiding can only be switched on: a false or missing value leaves the builder default.
    if (options.hasKey(KEY_ENABLE_URL_BAR_HIDING) && options.getBoolean(KEY_ENABLE_URL_BAR_HIDING)) {
      intentBuilder.enableUrlBarHiding();
    }

    if (options.hasKey(KEY_SECONDARY_TOOL_BAR_COLOR)) {
      final String color = options.getString(KEY_SECONDARY_TOOL_BAR_COLOR);
      try {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for anything else, which is rethrown with the offending string.
        intentBuilder.setSecondaryToolbarColor(Color.parseColor(color));
      } catch (final IllegalArgumentException e) {
        throw new JSApplicationIllegalArgumentException(String.format("Invalid secondary tool bar color '%s': %s", color, e.getMessage()));
      }
    }

    if (options.hasKey(KEY_SHOW_TITLE)) {
      intentBuilder.setShowTitle(options.getBoolean(KEY_SHOW_TITLE));
    }

    if (options.hasKey(KEY_SET_TOOL_BAR_COLOR)) {
      final String color = options.getString(KEY_SET_TOOL_BAR_COLOR);
      try {
        intentBuilder.setToolbarColor(Color.parseColor(color));
      } catch (final IllegalArgumentException e) {
        throw new JSApplicationIllegalArgumentException(String.format("Invalid tool bar color '%s': %s", color, e.getMessage()));
      }
    }

    return intentBuilder.build();
  }
}
