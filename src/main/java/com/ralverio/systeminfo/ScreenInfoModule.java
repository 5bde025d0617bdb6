/*
 * Bridges the singleton ScreenLayoutTracker to JavaScript as PSMScreenInfo. getConstants registers
 * this module with the tracker through setListener, addObserver and initialize, then converts the
 * current ScreenLayout into nested maps of frames and insets. The tracker later calls
 * onScreenChange and onKeyboardHeightChange, which rebuild the same key shapes as WritableMaps and
 * emit them as device events. pauseUpdates and resumeUpdates forward to defer and flushPending on
 * the same singleton, and setRootViewBackgroundColor paints the current activity's decor view on
 * the UI thread.
 */
package com.ralverio.systeminfo;

import app.device.ActivityProvider;
import app.device.Bounds;
import app.device.EdgeInsets;
import app.device.KeyboardHeightListener;
import app.device.ScreenChangeListener;
import app.device.ScreenLayout;
import app.device.ScreenLayoutTracker;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class ScreenInfoModule extends ReactContextBaseJavaModule
        implements LifecycleEventListener, ScreenChangeListener, KeyboardHeightListener, ActivityProvider {
    private final ReactApplicationContext reactContext;
    private static final String MODULE = "PSMScreenInfo";
    /**
     * These are the two event names JavaScript subscribes to; the emit calls below use them.
     */
    private static final String EVENT = "onScreenChange";
    private static final String KEYBOARD_HEIGHT_CHANGE_EVENT = "onKeyboardHeightChange";
    /**
     * These keys are shared by the constant maps and the event maps, so a renamed key changes the
     * shape JavaScript reads in both places.
     */
    private static final String KEY_FOR_HAS_NOTCH = "hasNotch";
    private static final String KEY_FOR_ORIENTATION = "orientation";
    private static final String KEY_FOR_IS_LANDSCAPE = "isLandscape";
    private static final String KEY_FOR_SCALE = "scale";
    private static final String KEY_FOR_WINDOW = "window";
    private static final String KEY_FOR_STATUS_BAR = "statusBar";
    private static final String KEY_FOR_CONTENT = "content";
    private static final String KEY_FOR_NAVIGATION_BAR = "navigationBar";
    private static final String KEY_FOR_SAFE_AREA_INSETS = "safeAreaInsets";
    private static final String KEY_FOR_X = "x";
    private static final String KEY_FOR_Y = "y";
    private static final String KEY_FOR_WIDTH = "width";
    private static final String KEY_FOR_HEIGHT = "height";
    private static final String KEY_FOR_LEFT = "left";
    private static final String KEY_FOR_TOP = "top";
    private static final String KEY_FOR_RIGHT = "right";
    private static final String KEY_FOR_BOTTOM = "bottom";
    private static final String KEY_FOR_KEYBOARD_HEIGHT = "keyboardHeight";

    public ScreenInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registers for host lifecycle callbacks, but the three hooks below have empty bodies.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return MODULE;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // This module is handed to the tracker only here, not in the constructor, so the screen,
        // keyboard and activity callbacks into it depend on getConstants having run.
        ScreenLayoutTracker tracker = ScreenLayoutTracker.getInstance();
        tracker.setListener(this);
        tracker.addObserver(this);
        // Passing this as the ActivityProvider lets the tracker fetch the current activity through
        // onReturnActivity.
        tracker.initialize(this, reactContext);

        ScreenLayout screenLayout = tracker.getLayout();

        // The JavaScript keys differ from the ScreenLayout fields: window is screenSize, statusBar
        // is frame, and content is safeArea. hasNotch and scale appear only in these constants;
        // onScreenChange events do not carry them.
        constants.put(KEY_FOR_HAS_NOTCH, screenLayout.hasDisplayCutout);
        constants.put(KEY_FOR_ORIENTATION, screenLayout.rotation);
        constants.put(KEY_FOR_IS_LANDSCAPE, screenLayout.landscape);
        constants.put(KEY_FOR_SCALE, screenLayout.density);
        constants.put(KEY_FOR_WINDOW, frameToMap(screenLayout.screenSize));
        constants.put(KEY_FOR_STATUS_BAR, frameToMap(screenLayout.frame));
        constants.put(KEY_FOR_CONTENT, frameToMap(screenLayout.safeArea));
        constants.put(KEY_FOR_NAVIGATION_BAR, frameToMap(screenLayout.navigationBar));
        constants.put(KEY_FOR_SAFE_AREA_INSETS, insetsToMap(screenLayout.insets));

        return constants;
    }

    /**
     * Builds a plain Map for the constants. frameToWritableMap must produce the same four keys for
     * events.
     */
    private Map<String, Object> frameToMap(Bounds frame) {
        Map<String, Object> map = new HashMap<>();
        map.put(KEY_FOR_X, frame.x);
        map.put(KEY_FOR_Y, frame.y);
        map.put(KEY_FOR_WIDTH, frame.width);
        map.put(KEY_FOR_HEIGHT, frame.height);
        return map;
    }

    /**
     * Builds the event twin of frameToMap. putInt stores each Bounds field as an int.
     */
    private WritableMap frameToWritableMap(Bounds frame) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt(KEY_FOR_X, frame.x);
        writableMap.putInt(KEY_FOR_Y, frame.y);
        writableMap.putInt(KEY_FOR_WIDTH, frame.width);
        writableMap.putInt(KEY_FOR_HEIGHT, frame.height);
        return writableMap;
    }

    /**
     * Builds a plain Map of the four inset edges for the constants. insetsToWritableMap mirrors it
     * for events.
     */
    private Map<String, Object> insetsToMap(EdgeInsets insets) {
        Map<String, Object> map = new HashMap<>();
        map.put(KEY_FOR_TOP, insets.top);
        map.put(KEY_FOR_LEFT, insets.left);
        map.put(KEY_FOR_BOTTOM, insets.bottom);
        map.put(KEY_FOR_RIGHT, insets.right);
        return map;
    }

    private WritableMap insetsToWritableMap(EdgeInsets insets) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt(KEY_FOR_TOP, insets.top);
        writableMap.putInt(KEY_FOR_LEFT, insets.left);
        writableMap.putInt(KEY_FOR_BOTTOM, insets.bottom);
        writableMap.putInt(KEY_FOR_RIGHT, insets.right);
        return writableMap;
    }

    /**
     * The lifecycle hooks do nothing, so tracker registration is neither paused nor removed on
     * pause or destroy.
     */
    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }

    @Override
    public void onScreenChange(ScreenLayout screenLayout) {
        // Drops the update when no React instance is active, because getJSModule needs a live
        // instance to reach the JavaScript emitter.
        if (reactContext.hasActiveReactInstance() == false) {
            return;
        }

        WritableMap values = Arguments.createMap();
        values.putBoolean(KEY_FOR_IS_LANDSCAPE, screenLayout.landscape);
        // Rotation is sent as a string, the same value the constants expose under orientation.
        values.putString(KEY_FOR_ORIENTATION, screenLayout.rotation);
        values.putMap(KEY_FOR_WINDOW, frameToWritableMap(screenLayout.screenSize));
        values.putMap(KEY_FOR_STATUS_BAR, frameToWritableMap(screenLayout.frame));
        values.putMap(KEY_FOR_CONTENT, frameToWritableMap(screenLayout.safeArea));
        values.putMap(KEY_FOR_NAVIGATION_BAR, frameToWritableMap(screenLayout.navigationBar));
        values.putMap(KEY_FOR_SAFE_AREA_INSETS, insetsToWritableMap(screenLayout.insets));

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT, values);
    }

    @Override
    public void onKeyboardHeightChange(int keyboardHeight) {
        // Wraps the height in a one-key map. For example, 300 is emitted as {keyboardHeight: 300}.
        WritableMap values = Arguments.createMap();
        values.putInt(KEY_FOR_KEYBOARD_HEIGHT, keyboardHeight);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(KEYBOARD_HEIGHT_CHANGE_EVENT, values);
    }

    @ReactMethod
    public void setRootViewBackgroundColor(final int backgroundColor) {
        final Activity activity = getCurrentActivity();
        // With no current activity, the call returns without doing anything and reports nothing
        // back to JavaScript.
        if (activity == null) {
            return;
        }

        // Android views may only be changed on the UI thread, while React methods run on a
        // background module thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // backgroundColor is applied directly as a packed Android color int.
                activity.getWindow().getDecorView().setBackgroundColor(backgroundColor);
            }
        });
    }

    /**
     * Pauses screen layout updates.
     */
    @ReactMethod
    public void pauseUpdates() {
        ScreenLayoutTracker tracker = ScreenLayoutTracker.getInstance();

        // resumeUpdates later calls flushPending on this same singleton to end the deferral.
        tracker.defer();
    }

    /**
     * Resumes screen layout updates.
     */
    @ReactMethod
    public void resumeUpdates() {
        ScreenLayoutTracker tracker = ScreenLayoutTracker.getInstance();

        // Acts on the same singleton instance that pauseUpdates deferred.
        tracker.flushPending();
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    /**
     * This is the ActivityProvider callback used by the tracker. It returns null when no activity
     * is attached, the same case setRootViewBackgroundColor checks for.
     */
    @Override
    public Activity onReturnActivity() {
        return getCurrentActivity();
    }
}
