/*
 * Keeps one shared payload map that initialize fills and sendTelemetry sends. Both methods are
 * synchronized on the single instance, so a send never sees a half-done initialize. Calling
 * sendTelemetry before initialize sends an empty payload with the start time.
 */
package app.telemetry;

import android.app.Activity;

import app.device.AppInfo;
import app.perf.AppStartTracker;
import auth.AuthConfig;

import com.facebook.react.bridge.ReactContext;
import com.ralverio.telemetry.NativeTelemetryEventEmitter;

import java.util.HashMap;
import java.util.Map;

/**
 * Start telemetry: initialize gathers who and what is starting, sendTelemetry hands it, with the
 * app start time, to JavaScript as a NATIVE_LOAD_TIME event once the React context exists.
 */
public class TelemetryClient {
    private static final TelemetryClient INSTANCE = new TelemetryClient();

    private final Map<String, Object> payload = new HashMap<>();

    public static TelemetryClient getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Activity activity, AuthConfig session, AppInfo appInfo) {
        payload.put("activity", activity.getClass().getSimpleName());
        // With no session the key is still present, with a null value.
        payload.put("accountId", session == null ? null : session.getAccountId());
        payload.put("versionName", appInfo.getVersionName());
        payload.put("versionCode", appInfo.getVersionCode());
    }

    public synchronized void sendTelemetry(ReactContext context) throws Exception {
        NativeTelemetryEventEmitter emitter = context.getNativeModule(NativeTelemetryEventEmitter.class);
        if (emitter == null) {
            throw new IllegalStateException("NativeTelemetryEventEmitter is not registered");
        }
        Object[] timings = {AppStartTracker.getInstance().getAppStartTime()};
        // A copy of the payload is sent, so a later initialize does not change what was handed
        // over. The emitter is the module AppReactPackage registers.
        emitter.sendLoadTime(timings, new HashMap<>(payload));
    }
}
