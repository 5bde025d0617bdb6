/*
 * Routes analytics state and action events either to the JavaScript side or to native tracking. If
 * a ReactContext was attached with enableJsDispatch, each event goes to JavaScript through React
 * Native's device event emitter as a map with eventKey and eventArgs. Otherwise it goes to
 * AnalyticsEventTracker, but only when the platform privacy status allows additional data sharing.
 * That status is read once and cached, using the context from initialize. disableJsDispatch clears
 * both the React context and the cached status under the same lock that dispatch uses, so the next
 * native dispatch reads the status again.
 */
package com.draratro.sie.tesseract.ls.react.module.sso.events;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.draratro.sie.tesseract.adobemobile.AnalyticsEventTracker;
import com.draratro.sie.tesseract.platformprivacy.PlatformPrivacyUtil;
import com.draratro.sie.react.util.LogUtils;

import java.util.Map;

public enum LsAnalyticsEventDispatcher {
    
    /**
     * The single constant makes this a process-wide singleton, so every caller shares the React
     * context, lock and cached privacy status.
     */
    INSTANCE;

    /**
     * Event type names: passed as the event name to the JavaScript emitter and used to choose
     * trackState or trackAction on the native path.
     */
    public static final String BI_AA_STATE = "LSAAState";
    public static final String BI_AA_ACTION = "LSAAAction";
    
    private static final String TAG = LsAnalyticsEventDispatcher.class.getSimpleName();
    
    private Context mAppContext;
    /**
     * Guards mReactContext and mPlatformPrivacyStatus so a dispatch and disableJsDispatch do not
     * interleave inside the checked block.
     */
    private Object mJsDispatchLock = new Object();
    private ReactContext mReactContext;
    /**
     * Null means not yet fetched; disableJsDispatch resets it to null so the next native dispatch
     * reads it again.
     */
    private String mPlatformPrivacyStatus = null;
    
    public void initialize(Context context) {
        mAppContext = context;
    }
    
    public void enableJsDispatch(ReactContext reactContext) {
        mReactContext = reactContext;
    }
    
    public void disableJsDispatch() {
        synchronized (mJsDispatchLock) {
            mReactContext = null;
            mPlatformPrivacyStatus = null;
        }
    }
    
    /**
     * The JavaScript path takes priority and returns at once, so while a React context is attached
     * the native tracker and the privacy lookup are never used.
     */
    private void safeDispatchEvent(final String eventType, final String eventId,
            final Map<String, Object> eventArgs) {
        
        synchronized (mJsDispatchLock) {
            if (mReactContext != null) {
                // Conversion can throw IllegalArgumentException for an unsupported value type, and
                // that exception reaches the caller of dispatchStateEvent or dispatchActionEvent.
                WritableMap writableMap = createEventData(eventId, eventArgs);
                mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(eventType, writableMap);
                return;
            }
            
            // privacy status is fetched lazily on the first native dispatch
            if (mPlatformPrivacyStatus == null) {
                // Uses mAppContext as set by initialize, so initialize must run before the first
                // native dispatch.
                mPlatformPrivacyStatus = PlatformPrivacyUtil.getPlatformPrivacyStatus(mAppContext);
            }
        }
        
        // No JsContext available here
        
        LogUtils.d(TAG, "[AA] requires native dispatch, ppstatus: " + mPlatformPrivacyStatus);
        
        // native tracking is only done when additional data sharing is allowed
        if ("SERVICE_DATA_AND_ADDITIONAL_DATA".equals(mPlatformPrivacyStatus)) {
            
            // Any event type other than the two constants is dropped on the native path; the
            // public methods only ever pass those two.
            if (BI_AA_STATE.equals(eventType)) {
                
                // state log is always sent through trackState
                LogUtils.d(TAG, "[AA] send state event with native trackState");
                AnalyticsEventTracker.getInstance().trackState(eventId, eventArgs);
                
            } else if (BI_AA_ACTION.equals(eventType)) {
                
                // action log is always sent through trackAction
                LogUtils.d(TAG, "[AA] send action event with native trackAction");
                AnalyticsEventTracker.getInstance().trackAction(eventId, eventArgs);
            
            }
        }
    }
    
    public void dispatchStateEvent(final String eventId, final Map<String, Object> eventArgs) {
        safeDispatchEvent(BI_AA_STATE, eventId, eventArgs);
    }
    
    public void dispatchActionEvent(final String eventId, final Map<String, Object> eventArgs) {
        safeDispatchEvent(BI_AA_ACTION, eventId, eventArgs);
    }
    
    /* ************** React Native Bridge Specifics ************** */
    
    private static WritableMap createEventData(final String eventId,
            final Map<String, Object> eventArgs) {
        
        // actual format: { eventKey : String, eventArgs : WritableMap }
        final WritableMap eventData = Arguments.createMap();
        // JavaScript listeners read these two keys; the emitted event name is the state or action
        // type.
        eventData.putString("eventKey", eventId);
        // A null eventArgs becomes an empty nested map rather than a missing key.
        eventData.putMap("eventArgs", convertToWritableMap(eventArgs));
        return eventData;
    }
    
    /**
     * Integer values go in with putInt, while other Numbers such as Long 5 or Float 1.5f become
     * doubles (5.0, 1.5). Null becomes an explicit null entry, and Strings and Booleans map
     * directly.
     */
    private static WritableMap convertToWritableMap(final Map<String, Object> map) {
        final WritableMap writableMap = Arguments.createMap();
        if (map != null) {
            for (final String key : map.keySet()) {
                final Object value = map.get(key);
                if (value == null) {
                    writableMap.putNull(key);
                } else if (value instanceof String) {
                    writableMap.putString(key, (String)value);
                } else if (value instanceof Number) {
                    if (value instanceof Integer) {
                        writableMap.putInt(key, (Integer)value);
                    } else {
                        writableMap.putDouble(key, ((Number)value).doubleValue());
                    }
                } else if (value instanceof Boolean) {
                    writableMap.putBoolean(key, (Boolean)value);
                } else {
                    // Any other type, such as a nested Map or List, aborts the whole conversion,
                    // and the partly built map is discarded.
                    throw new IllegalArgumentException("Cannot convert argument : " + String.valueOf(value.getClass()));
                }
            }
        }
        return writableMap;
    }
}
