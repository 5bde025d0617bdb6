/*
 * Forwards telemetry from native code to JavaScript as device events. Each typed sender converts
 * its Java payload into bridge maps or arrays with TelemetryReporter, then calls
 * sendNativeTelemetryEvent with one of five event names. JavaScript also receives those names as
 * constants, so both sides use the same strings. The Debug variants first turn JavaScript-provided
 * ReadableMap or ReadableArray values into plain Java values, then feed them to the matching
 * sender, so the payload comes back to JavaScript listeners as an event.
 */
package com.ralverio.telemetry;

import telemetry.TelemetryReporter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class NativeTelemetryEventEmitter extends ReactContextBaseJavaModule {

    /**
     * Each event name is also exported as a constant whose key equals its value, so renaming one
     * changes what JavaScript must listen for.
     */
    private static final String NATIVE_LOAD_TIME = "NATIVE_LOAD_TIME";
    private static final String NATIVE_APPLICATION_ERROR = "NATIVE_APPLICATION_ERROR";
    private static final String NATIVE_NETWORK_ERROR = "NATIVE_NETWORK_ERROR";
    private static final String NATIVE_INTERACTION = "NATIVE_INTERACTION";
    private static final String NATIVE_NAVIGATION = "NATIVE_NAVIGATION";

    private final ReactApplicationContext reactContext;

    public NativeTelemetryEventEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "NativeTelemetryEventEmitter";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Keys and values here are identical strings. For example, constants.NATIVE_NAVIGATION is
        // "NATIVE_NAVIGATION".
        final Map<String, Object> constants = new HashMap<>();
        constants.put("NATIVE_LOAD_TIME", NATIVE_LOAD_TIME);
        constants.put("NATIVE_APPLICATION_ERROR", NATIVE_APPLICATION_ERROR);
        constants.put("NATIVE_NETWORK_ERROR", NATIVE_NETWORK_ERROR);
        constants.put("NATIVE_INTERACTION", NATIVE_INTERACTION);
        constants.put("NATIVE_NAVIGATION", NATIVE_NAVIGATION);
        return constants;
    }

    /**
     * Core method to send telemetry events to JavaScript
     *
     * @param eventName The name of the event to send
     * @param payload The typed payload data
     */
    public void sendNativeTelemetryEvent(final String eventName, final WritableMap payload) {
        // Looks up the device event emitter on every call. Listeners registered in JavaScript
        // under eventName receive the payload as their argument.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, payload);
    }

    /**
     * Send application load time event with timing data
     * @param loadTimeStep Array of timing data
     * @param payload Additional load time information
     */
    public void sendLoadTime(final Object[] loadTimeStep, final Map<String, Object> payload) {
        // The NATIVE_LOAD_TIME event body has exactly two keys: timings holds the converted step
        // array and payload holds the converted map.
        WritableMap payloadParam = Arguments.createMap();
        WritableArray loadTimeStepArray = TelemetryReporter.toWritableArray(loadTimeStep);
        WritableMap loadTimePayloadObj = TelemetryReporter.toWritableMap(payload);
        payloadParam.putArray("timings", loadTimeStepArray);
        payloadParam.putMap("payload", loadTimePayloadObj);
        sendNativeTelemetryEvent(NATIVE_LOAD_TIME, payloadParam);
    }

    @ReactMethod
    public void sendLoadTimeDebug(ReadableArray loadTimeStep, ReadableMap payload){
      // Converts the JavaScript array and map to Java values and sends them through sendLoadTime,
      // so the data goes back to JavaScript as a NATIVE_LOAD_TIME event.
      final Object[] loadTimeStepParam = TelemetryReporter.toArray(loadTimeStep);
      final Map<String, Object> loadTimePayloadParam = TelemetryReporter.toMap(payload);
      sendLoadTime(loadTimeStepParam,loadTimePayloadParam);
    }

    /**
     * Send application error event
     * @param payload Error information
     */
    public void sendApplicationError(final Map<String, Object> payload) {
        // Unlike sendLoadTime, the converted map itself is the event body, with no wrapping keys.
        WritableMap payloadParam = TelemetryReporter.toWritableMap(payload);
        sendNativeTelemetryEvent(NATIVE_APPLICATION_ERROR, payloadParam);
    }

    @ReactMethod
    public void sendApplicationErrorDebug(ReadableMap payload){
      // Goes from a JavaScript map to a Java map, then back through sendApplicationError to a
      // NATIVE_APPLICATION_ERROR event.
      sendApplicationError(TelemetryReporter.toMap(payload));
    }

    /**
     * Send network error event
     * @param payload Network error information
     */
    public void sendNetworkError(final Map<String, Object> payload) {
        // The converted map itself becomes the NATIVE_NETWORK_ERROR event body.
        WritableMap payloadParam = TelemetryReporter.toWritableMap(payload);
        sendNativeTelemetryEvent(NATIVE_NETWORK_ERROR, payloadParam);
    }

    @ReactMethod
    public void sendNetworkErrorDebug(ReadableMap payload) {
      // Goes from a JavaScript map to a Java map and back out as a NATIVE_NETWORK_ERROR event.
      sendNetworkError(TelemetryReporter.toMap(payload));
    }

    /**
     * Send user interaction event
     * @param payload Interaction data
     */
    public void sendInteraction(final Map<String, Object> payload) {
        // The converted map itself becomes the NATIVE_INTERACTION event body.
        WritableMap payloadParam = TelemetryReporter.toWritableMap(payload);
        sendNativeTelemetryEvent(NATIVE_INTERACTION, payloadParam);
    }

    @ReactMethod
    public void sendInteractionDebug(ReadableMap payload){
      // Goes from a JavaScript map to a Java map and back out as a NATIVE_INTERACTION event.
      sendInteraction(TelemetryReporter.toMap(payload));
    }

    /**
     * Send navigation event
     * @param payload Navigation information
     */
    public void sendNavigation(final Map<String, Object> payload) {
        // The converted map itself becomes the NATIVE_NAVIGATION event body.
        WritableMap payloadParam = TelemetryReporter.toWritableMap(payload);
        sendNativeTelemetryEvent(NATIVE_NAVIGATION, payloadParam);
    }

    @ReactMethod
    public void sendNavigationDebug(ReadableMap payload){
      // Goes from a JavaScript map to a Java map and back out as a NATIVE_NAVIGATION event.
      sendNavigation(TelemetryReporter.toMap(payload));
    }

    // Implementation methods to satisfy NativeEventEmitter
    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }
}
