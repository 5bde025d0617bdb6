/*
 * Builds a WebView page event whose payload holds the caller params plus the page state: id, url,
 * loading flag, title and history navigation.
 */
package webview.events;

import android.webkit.WebView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class PageEvent extends WebViewEvent<PageEvent> {

  public PageEvent(String eventName, final WebView webview, String url, ReadableMap params) {
    // webview.getId() runs before fillEventData's null check, so a null webview throws here.
    super(eventName, webview.getId(), params);
    fillEventData(webview, url);
  }

  private void fillEventData(final WebView webView, String url) {
    if (webView == null) {
      return;
    }
    WritableMap eventData = getEventData();
    // Page fields are written after params are merged, so a caller key of the same name, such as
    // "title", is replaced.
    eventData.putDouble("target", webView.getId());
    eventData.putString("url", url);
    // Loading is true for any progress below 100.
    eventData.putBoolean("loading", webView.getProgress() != 100);
    eventData.putString("title", webView.getTitle());
    eventData.putBoolean("canGoBack", webView.canGoBack());
    eventData.putBoolean("canGoForward", webView.canGoForward());
  }

  @Override
  public boolean canCoalesce() {
    return false;
  }

  @Override
  public short getCoalescingKey() {
    return 0;
  }
}
