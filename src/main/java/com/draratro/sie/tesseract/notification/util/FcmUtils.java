/*
 * Converts between Android or Firebase objects and React Native bridge types. parcelable2String
 * marshals a Parcelable into URL-safe Base64, and string2Parcelable reverses this through the
 * target class's public static CREATOR field. remoteMessage2WritableMap builds a snake_case map
 * from a RemoteMessage, leaving out empty strings and null values, and hands the data map and the
 * notification to the other helpers. Each method builds a fresh WritableMap or WritableArray.
 */
package com.draratro.sie.tesseract.notification.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public class FcmUtils {

  public static <T extends Parcelable> String parcelable2String(T target) {
    Parcel p = Parcel.obtain();
    try {
      // Writes with flags 0 and rewinds before marshalling the raw bytes. The finally block
      // returns the Parcel to the pool even if writing throws.
      target.writeToParcel(p, 0);
      p.setDataPosition(0);
      byte[] output = p.marshall();
      // URL_SAFE is used without NO_WRAP, so long output can contain line breaks.
      // string2Parcelable must decode with the same URL_SAFE flag.
      String encodedString = Base64.encodeToString(output, Base64.URL_SAFE);
      return encodedString;
    } finally {
      p.recycle();
    }
  }

  /**
   * Returns null when the class has no public CREATOR field or it cannot be read. Bad Base64 input
   * still throws IllegalArgumentException out of this method.
   */
  public static <T extends Parcelable> T string2Parcelable(Class<T> clazz, String encodedString) {
    T retval = null;
    Parcel p = Parcel.obtain();
    try {
      byte[] decoded = Base64.decode(encodedString, Base64.URL_SAFE);
      p.unmarshall(decoded, 0, decoded.length);
      p.setDataPosition(0);
      Field parcelCreator = clazz.getField("CREATOR");
      Parcelable.Creator<T> creator = (Parcelable.Creator<T>) parcelCreator.get(null);
      retval = creator.createFromParcel(p);
    } catch (NoSuchFieldException e) {
      retval = null;
    } catch (IllegalAccessException e) {
      retval = null;
    } finally {
      p.recycle();
    }
    return retval;
  }

  public static WritableMap remoteMessage2WritableMap(RemoteMessage message) {
    WritableMap writableMap = Arguments.createMap();

    String from = message.getFrom();
    if (!TextUtils.isEmpty(from)) {
      writableMap.putString("from", from);
    }
    String messageId = message.getMessageId();
    if (!TextUtils.isEmpty(messageId)) {
      writableMap.putString("message_id", messageId);
    }
    String messageType = message.getMessageType();
    if (!TextUtils.isEmpty(messageType)) {
      writableMap.putString("message_type", messageType);
    }
    String collapseKey = message.getCollapseKey();
    if (!TextUtils.isEmpty(collapseKey)) {
      writableMap.putString("collapse_key", collapseKey);
    }
    String to = message.getTo();
    if (!TextUtils.isEmpty(to)) {
      writableMap.putString("to", to);
    }
    Long sentTime = message.getSentTime();
    if (sentTime != null) {
      // The sent time is stored as a decimal string; for example, 123 becomes "123".
      writableMap.putString("sent_time", String.valueOf(sentTime));
    }
    Integer ttl = message.getTtl();
    if (ttl != null) {
      writableMap.putInt("ttl", ttl);
    }
    Map<String, String> data = message.getData();
    // The data map is copied entry by entry. The whole "data" or "notification" key is omitted
    // when the message returns null for it.
    if (data != null) {
      writableMap.putMap("data", map2WritableMap(data));
    }

    RemoteMessage.Notification notification = message.getNotification();
    if (notification != null) {
      writableMap.putMap("notification", remoteMessageNotification2WritableMap(notification));
    }

    return writableMap;
  }

  public static WritableMap remoteMessageNotification2WritableMap(RemoteMessage.Notification notification) {
    WritableMap notificationMap = Arguments.createMap();

    String body = notification.getBody();
    if (!TextUtils.isEmpty(body)) {
      notificationMap.putString("body", body);
    }
    String clickAction = notification.getClickAction();
    if (!TextUtils.isEmpty(clickAction)) {
      notificationMap.putString("click_action", clickAction);
    }
    String bodyLocalizationKey = notification.getBodyLocalizationKey();
    if (!TextUtils.isEmpty(bodyLocalizationKey)) {
      notificationMap.putString("body_localization_key", bodyLocalizationKey);
    }

    // Localization args are kept whenever non-null, even as an empty array, whereas empty strings
    // are dropped.
    String[] bodyLocalizationArgs = notification.getBodyLocalizationArgs();
    if (bodyLocalizationArgs != null) {
      notificationMap.putArray("body_localization_args", stringArray2WritableArray(bodyLocalizationArgs));
    }

    String color = notification.getColor();
    if (!TextUtils.isEmpty(color)) {
      notificationMap.putString("color", color);
    }

    String icon = notification.getIcon();
    if (!TextUtils.isEmpty(icon)) {
      notificationMap.putString("icon", icon);
    }

    String sound = notification.getSound();
    if (!TextUtils.isEmpty(sound)) {
      notificationMap.putString("sound", sound);
    }

    String tag = notification.getTag();
    if (!TextUtils.isEmpty(tag)) {
      notificationMap.putString("tag", tag);
    }

    String title = notification.getTitle();
    if (!TextUtils.isEmpty(title)) {
      notificationMap.putString("title", title);
    }
    String titleLocalizationKey = notification.getTitleLocalizationKey();
    if (!TextUtils.isEmpty(titleLocalizationKey)) {
      notificationMap.putString("title_localization_key", titleLocalizationKey);
    }

    String[] titleLocalizationArgs = notification.getTitleLocalizationArgs();
    if (titleLocalizationArgs != null) {
      notificationMap.putArray("title_localization_args",
          stringArray2WritableArray(titleLocalizationArgs));
    }

    return notificationMap;
  }

  /**
   * A null map yields an empty WritableMap. Each value is stored as a string, with keys unchanged.
   */
  public static WritableMap map2WritableMap(Map<String, String> data) {
    WritableMap writableMap = Arguments.createMap();
    if (data != null) {
      Set<Map.Entry<String, String>> set = data.entrySet();
      for (Map.Entry<String, String> entry : set) {
        writableMap.putString(entry.getKey(), entry.getValue());
      }
    }
    return writableMap;
  }

  /**
   * Null elements become JS nulls so positions are preserved; for example, ["a", null] becomes
   * ["a", null]. The array itself must be non-null, and both callers check this.
   */
  public static WritableArray stringArray2WritableArray(String[] stringArray) {
    WritableArray writableArray = Arguments.createArray();
    for (String s : stringArray) {
      if (s != null) {
        writableArray.pushString(s);
      } else {
        writableArray.pushNull();
      }
    }
    return writableArray;
  }


}
