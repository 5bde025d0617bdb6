/*
 * Provides the React Native text input view manager whose views are GifTextInputView instances,
 * and wires the native gifImageChangeEvent to the JS prop onChangeGifImage.
 */
package com.ralverio.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.textinput.ReactEditText;
import com.facebook.react.views.textinput.ReactTextInputManager;
import zalvonix.GifTextInputView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChatTextInputManager extends ReactTextInputManager {

  @Override
  @Nullable
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    Map<String, Object> map = super.getExportedCustomDirectEventTypeConstants();
    // The parent may return no map, so an empty one is started instead before the GIF event is
    // added.
    if (map == null) {
      map = new HashMap<String, Object>();
    }

    // registrationName tells React Native which JS prop receives gifImageChangeEvent.
    map.put(
        "gifImageChangeEvent", com.ralverio.message.MapHelper.singleEntry("registrationName", "onChangeGifImage"));

    return Collections.unmodifiableMap(map);
  }

  @ReactProp(name = "onChangeGifImage")
  public void setOnChangeGifImage(GifTextInputView view, boolean hasGifImage) {
    view.setOnChangeGifImage(hasGifImage);
  }

  @NonNull
  @Override
  public ReactEditText createViewInstance(@NonNull ThemedReactContext reactContext) {
    // Creating GifTextInputView here is what lets the onChangeGifImage setter take that type.
    return new GifTextInputView(reactContext);
  }
}
