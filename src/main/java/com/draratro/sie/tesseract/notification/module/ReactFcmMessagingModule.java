/*
 * Exposes Firebase Cloud Messaging to JavaScript as the bridge module "FCMMessagingModule": token
 * retrieval, topic subscription, per-type settings through FcmSetting, reading the notification
 * that opened the current activity, and listing or clearing this app's status bar notifications.
 * The constructor builds a DeviceEventEmitter that dispatches through the React context, and
 * registers the module as both a lifecycle listener and a React instance listener.
 * FcmEventProcessor.INSTANCE receives that emitter when the React context is initialized (cached
 * events are then flushed) and again on each host resume, and loses it on pause.
 * getInitialNotification first looks for a custom nested bundle, which is removed from the intent
 * once read, and falls back to raw FCM extras.
 */
package com.draratro.sie.tesseract.notification.module;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.draratro.sie.tesseract.notification.event.DeviceEventDispatcher;
import com.draratro.sie.tesseract.notification.event.DeviceEventEmitter;
import com.draratro.sie.tesseract.notification.event.ReactFcmGlobalContext;
import com.draratro.sie.tesseract.notification.util.AppUtil;
import com.draratro.sie.react.util.LogUtils;
import com.draratro.sie.tesseract.util.SharedExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ReactFcmMessagingModule extends ReactContextBaseJavaModule
    implements ReactInstanceManager.ReactInstanceEventListener, LifecycleEventListener {

  private static final String TAG = ReactFcmMessagingModule.class.getSimpleName();

  /**
   * Extras key whose presence marks an intent's extras as an FCM message payload; parseIntent
   * tests for it.
   */
  private static final String INTENT_MESSAGE_KEY = "google.sent_time";

  private static final String RN_MODULE_NAME = "FCMMessagingModule";

  public static final boolean PRE_CREATE_RN_JS_PROCESS = false;

  /**
   * Returns the intent's entire extras bundle only when it contains INTENT_MESSAGE_KEY; a null
   * intent, missing extras or a missing key all yield null.
   */
  private static Bundle parseIntent(Intent intent) {
    if (intent != null) {
      Bundle data = intent.getExtras();
      if (data != null && data.containsKey(INTENT_MESSAGE_KEY)) {
        return data;
      }
    }
    return null;
  }

  /**
   * Created active in the constructor; FcmEventProcessor holds it between context initialization
   * or host resume and the next host pause.
   */
  public final DeviceEventEmitter mEventEmitter;
  private Context mContext;

  public ReactFcmMessagingModule(ReactApplicationContext reactContext) {
    super(reactContext);

    LogUtils.d(TAG, "Constructor");

    mEventEmitter = new DeviceEventEmitter();
    mEventEmitter.setEventDispatcher(new DeviceEventDispatcher(reactContext));
    mEventEmitter.setActive(true);
    reactContext.addLifecycleEventListener(this);

    // Registers with the global context so onReactContextInitialized is called once the React
    // context is ready.
    ReactFcmGlobalContext.INSTANCE.addReactInstanceEventListener(this);

    this.mContext = reactContext;
  }

  @Override
  public String getName() {
    return RN_MODULE_NAME;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("Notice", "PUSH_ACTION_NOTICE");
    constants.put("Led", "PUSH_ACTION_LED");
    constants.put("Sound", "PUSH_ACTION_SOUND");
    constants.put("Vibration", "PUSH_ACTION_VIBRATION");
    constants.put("isInstalledMsgApp", "PUSH_ACTION_SOUND");
    return constants;
  }

  @Override
  public void onReactContextInitialized(ReactContext context) {
    LogUtils.d(TAG, "onReactContextInitialized");
    // The emitter is set before processCachedEvents so the cached events have a target to be
    // emitted through.
    FcmEventProcessor.INSTANCE.setEmitter(mEventEmitter);
    FcmEventProcessor.INSTANCE.processCachedEvents();
  }

  @ReactMethod
  public void setFcmSetting(String type, boolean value, Promise promise) {
    FcmSetting setting = new FcmSetting();
    setting.setSettings(mContext, type, value);
    promise.resolve(null);
  }

  @ReactMethod
  public void getFcmSetting(String type, Promise promise) {
    FcmSetting setting = new FcmSetting();
    promise.resolve(setting.getSettings(mContext, type));
  }

  @ReactMethod
  public void getAllFcmSetting(Promise promise) {
    FcmSetting setting = new FcmSetting();
    promise.resolve(setting.getAllSettings(mContext));
  }

  @ReactMethod
  public void hasVibrator(Promise promise) {
    promise.resolve(AppUtil.hasVibrator(mContext));
  }

  @ReactMethod
  public void getToken(final Promise promise) {
    LogUtils.d(TAG, "getToken");

    // Tasks.await blocks, so the wait for the instance ID runs on the shared executor and the
    // promise is settled from that thread.
    final ExecutorService executorService = SharedExecutor.getInstance().getSingleExecutor();
    executorService.execute(new Runnable() {
      @Override
      public void run() {
        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        try {
          // Waits at most 1000 ms; if the task has not finished by then, the TimeoutException
          // branch rejects the promise.
          InstanceIdResult id = Tasks.await(task, 1000, TimeUnit.MILLISECONDS);
          final String token = id.getToken();
          // A null or empty token is rejected as EMPTY_TOKEN instead of being resolved.
          if(!TextUtils.isEmpty(token)) {
            WritableMap map = Arguments.createMap();
            map.putString("token", token);
            map.putString("id", id.getId());
            // The creation time is sent as a decimal string, not as a number.
            map.putString("creation_date", String.valueOf(FirebaseInstanceId.getInstance().getCreationTime()));
            promise.resolve(map);
            return;
          }
          promise.reject("EMPTY_TOKEN", "Token is empty");
        } catch (ExecutionException e) {
          LogUtils.e(TAG, e.getMessage());
          promise.reject("ExecutionException", e.getMessage());
        } catch (InterruptedException e) {
          LogUtils.e(TAG, e.getMessage());
          promise.reject("InterruptedException", e.getMessage());
        } catch (TimeoutException e) {
          LogUtils.e(TAG, e.getMessage());
          promise.reject("TimeoutException", e.getMessage());
        }
      }
    });
  }

  /**
   * Reads the nested bundle from the given intent, or from the activity's current intent when none
   * is passed, then removes it from that intent so a later call returns null. Each missing step
   * (activity, intent, extras, nested bundle) logs and returns null.
   */
  private static Bundle popExtraDataFromIntent(Activity activity, Intent intent) {
    if (activity == null) {
      LogUtils.w(TAG, "popExtraDataFromIntent: activity is null");
      return null;
    }
    if (intent == null) {
      intent = activity.getIntent();
    }
    if (intent == null) {
      LogUtils.d(TAG, "popExtraDataFromIntent: Intent is null");
      return null;
    }

    Bundle extra = intent.getExtras();
    if (extra == null) {
      LogUtils.d(TAG, "popExtraDataFromIntent: Intent#extra is null");
      return null;
    }

    Bundle extraData = extra.getBundle("com.draratro.sie.tesseract.notification.module.INTENT_EXTRAS");
    if (extraData != null) {
      intent.removeExtra("com.draratro.sie.tesseract.notification.module.INTENT_EXTRAS");
    } else {
      LogUtils.d(TAG, "popExtraDataFromIntent: INTENT_DATA_KEY is null");
    }

    return extraData;
  }

  @ReactMethod
  public void getInitialNotification(final Promise promise) {

    // The custom bundle wins; FCM extras are consulted only when it is absent. The promise
    // resolves null when neither exists.
    WritableMap initialNotification = getCustomNotification(promise);
    if (initialNotification == null) {
      initialNotification = getFcmNotification(promise);
    }
    promise.resolve(initialNotification);
  }

  private WritableMap getFcmNotification(final Promise promise) {
    WritableMap result = null;
    Activity activity = getCurrentActivity();
    if (activity != null) {
      // Unlike the custom path, these extras stay on the intent, so repeated calls return the same
      // payload.
      Bundle bundle = parseIntent(activity.getIntent());
      if (bundle != null) {
        result = Arguments.fromBundle(bundle);
      }
    }
    return result;
  }

  private WritableMap getCustomNotification(final Promise promise) {
    WritableMap result = null;
    Activity activity = getCurrentActivity();
    if (activity != null) {
      Bundle bundle = popExtraDataFromIntent(activity, null);
      if (bundle != null) {
        result = Arguments.fromBundle(bundle);
      }
    }
    return result;
  }

  @ReactMethod
  public void deleteInstanceId(Promise promise) {
    LogUtils.d(TAG, "deleteInstanceId");
    try {
      FirebaseInstanceId.getInstance().deleteInstanceId();
      promise.resolve(null);
    } catch (IOException e) {
      // Only IOException is caught and mapped to a rejection; it carries the localized message.
      promise.reject("IOException", e.getLocalizedMessage());
    }
  }

  @ReactMethod
  public void subscribeToTopic(String topicName, Promise promise) {
    LogUtils.d(TAG, "subscribeToTopic");
    // A null or empty topic is rejected with INVALID_ARGS. Otherwise the Task returned by the
    // subscribe call is ignored, so the promise resolves before the subscription completes.
    if (!TextUtils.isEmpty(topicName)) {
      FirebaseMessaging.getInstance().subscribeToTopic(topicName);
      promise.resolve(null);
    } else {
      promise.reject("INVALID_ARGS", "Topic name must not empty");
    }
  }

  @ReactMethod
  public void unsubscribeFromTopic(String topicName, Promise promise) {
    LogUtils.d(TAG, "unsubscribeFromTopic");
    if (!TextUtils.isEmpty(topicName)) {
      FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
      promise.resolve(null);
    } else {
      promise.reject("INVALID_ARGS", "Topic name must not empty");
    }
  }

  @ReactMethod
  public void removeAllItems(Promise promise) {
    NotificationManager notificationManager =
        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancels every notification this app has posted, not only FCM ones.
    notificationManager.cancelAll();
    promise.resolve(null);
  }

  @ReactMethod
  public void getActiveNotifications(Promise promise) {
    // NotificationManager.getActiveNotifications needs API 23, so older devices get null rather
    // than an empty list.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      promise.resolve(null);
      return;
    }

    List<Bundle> bundles = getActiveNotificationBundlesOverM();
    if (bundles == null) {
      promise.resolve(null);
      return;
    }
    promise.resolve(Arguments.fromList(bundles));
  }

  /**
   * Converts each active notification through FcmInformation. Entries whose payload throws
   * NumberFormatException are skipped, so the list can be shorter than the number of active
   * notifications. A missing NotificationManager gives null.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public List<Bundle> getActiveNotificationBundlesOverM() {
    NotificationManager notificationManager =
        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager == null) return null;

    List<Bundle> bundles = new ArrayList<>();
    StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
    for (StatusBarNotification statusBarNotification : activeNotifications) {
      Notification notification = statusBarNotification.getNotification();
      try {
        bundles.add(FcmInformation.fromNotification(notification).toBundle());
      } catch (NumberFormatException e) {
        LogUtils.d(TAG, "Unable to parse NID from notification payload, skipping.");
      }
    }
    return bundles;
  }

  @Override
  public void onHostResume() {
    LogUtils.d(TAG, "onHostResume");
    FcmEventProcessor.INSTANCE.setEmitter(mEventEmitter);
  }

  @Override
  public void onHostPause() {
    LogUtils.d(TAG, "onHostPause");
    // Withdraws the emitter while the host is paused; onHostResume or context initialization
    // restores it.
    FcmEventProcessor.INSTANCE.deleteEmitter();
  }

  @Override
  public void onHostDestroy() {
    LogUtils.d(TAG, "onHostDestroy");
  }

}
