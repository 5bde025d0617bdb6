package com.draratro.sie.tesseract;

import android.content.res.Resources;
import android.text.format.DateFormat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.draratro.sie.react.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * It contains a set of helper functions which is used by JS.
 */
public class NativeHelperReactModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final long DURATION_BEGINNING_ACTIVITY_CREATE_THRESHOLD = 30;
    private static final String TAG = NativeHelperReactModule.class.getSimpleName();
    public static final String EVENT_TIME_FORMAT_DID_CHANGE = "timeFormatDidChange";

    // Last known time format, compared on resume to detect changes.
    private boolean isTimeIn24HourFormat;

    private static long sAppStartTime;
    private static long sAppCreateEndTime;

    public NativeHelperReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Ignores a start time that falls within DURATION_BEGINNING_ACTIVITY_CREATE_THRESHOLD of the
     * recorded create-end time, keeping the earlier value. It always stores while no create-end
     * time has been set (0). For example, with a create end of 1000, timestamps 1020 and 1030 are
     * ignored and 1031 is stored.
     */
    public static void setAppStartTime(long timestamp) {
        if (sAppCreateEndTime > 0 && sAppCreateEndTime + DURATION_BEGINNING_ACTIVITY_CREATE_THRESHOLD >= timestamp) {
            return;
        }
        sAppStartTime = timestamp;
    }

    public static void setAppCreateEndTime(long timestamp) {
        sAppCreateEndTime = timestamp;
    }

    public static long getAppStartTime() {
        return sAppStartTime;
    }

    @Override
    public void initialize() {
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    /**
     * Exports members
     */
    @Override
    public Map<String, Object> getConstants() {
        // Remembers the format sent to JS so that onHostResume only reports later changes. Until
        // this runs, the field holds false.
        boolean isTimeIn24HourFormat = DateFormat.is24HourFormat(getReactApplicationContext());
        this.isTimeIn24HourFormat = isTimeIn24HourFormat;
        Map<String, Object> constantFields = new HashMap<>();
        constantFields.put("isTimeIn24HourFormat", isTimeIn24HourFormat);
        constantFields.put("appStartTime", sAppStartTime);

        return constantFields;
    }

    /**
     * Returns the name the module should be registered as.
     */
    @Override
    public String getName() {
        return "NativeHelper";
    }

    /**
     * Called either when the host activity receives a resume event (e.g. {@link Activity#onResume} or
     * when a view is attached to a window..
     */
    @Override
    public void onHostResume() {
        // Polling for the time format changes to work.
        ReactContext reactContext = getReactApplicationContext();

        // The context may be gone during teardown, so there is nothing to query or emit to.
        if (reactContext == null) {
            return;
        }

        boolean isTimeIn24HourFormat = DateFormat.is24HourFormat(reactContext);

        // Emits only when the value differs from the last one recorded, and records the new value
        // first so the same change is not sent twice.
        if (isTimeIn24HourFormat != this.isTimeIn24HourFormat) {
            this.isTimeIn24HourFormat = isTimeIn24HourFormat;
            WritableMap params = Arguments.createMap();
            params.putBoolean("isTimeIn24HourFormat", isTimeIn24HourFormat);

            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_TIME_FORMAT_DID_CHANGE, params);
        }
    }

    /**
     * Called when the host activity receives a pause event (e.g. {@link Activity#onPause} or when a
     * view is detached from a window.
     */
    @Override
    public void onHostPause() {

    }

    /**
     * Called when the host activity receives a destroy event (e.g. {@link Activity#onDestroy} or
     * when the view is removed.
     */
    @Override
    public void onHostDestroy() {

    }

    @ReactMethod
    public void collectNativePerformanceLogs(
            final Promise promise) {
        // Always resolves with an empty array; nothing native is collected here.
        promise.resolve(Arguments.createArray());
    }

    @ReactMethod
    public void getAssets(ReadableArray list, final Promise promise) {
        WritableArray array = Arguments.createArray();
        // Results keep the order of the requested names: one string per name.
        for (int i = 0; i < list.size(); i++) {
            String data = getAsset(list.getString(i));
            array.pushString(data);
        }

        WritableMap result = Arguments.createMap();
        result.putArray("data", array);
        promise.resolve(result);
    }

    private String getAsset(String file) {
        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        BufferedReader in = null;
        try {
            // Names are looked up as raw resources of this package. IOException and a missing
            // resource are caught below; on either, the lines read so far are returned.
            json = getReactApplicationContext().getResources().openRawResource(getReactApplicationContext().getResources().getIdentifier(
                    file,
                    "raw", getReactApplicationContext().getPackageName()));
            in = new BufferedReader(new InputStreamReader(json));
            String str;

            // readLine drops line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException | Resources.NotFoundException e) {
            LogUtils.e(TAG, e.getMessage());
        } finally {
            // Both the stream and its reader are closed. A close failure is logged, not thrown.
            try {
                if (json != null) {
                    json.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, e.getMessage());
            }
        }

        return buf.toString();
    }
}
