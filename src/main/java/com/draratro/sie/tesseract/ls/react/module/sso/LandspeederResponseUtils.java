/*
 * Turns result Bundles into React Native WritableMaps. It also turns failures, given either as an
 * error Bundle or as an Exception, into a LandspeederErrorInfo that holds a reason-code name and a
 * JSON message. Both error paths derive an int reason code, name it through
 * LandspeederReasonCodeUtils, and serialize reason_code, message, is_network_error and a nested
 * native_error_info object. If building the JSON throws JSONException, both paths return the
 * prebuilt INTERNAL_ERROR_JSON_STRING, so a message string is always produced.
 */
package com.draratro.sie.tesseract.ls.react.module.sso;

import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import auth.ui.PermissionException;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCodeSpec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LandspeederResponseUtils {
    
    /**
     * Fallback built once at class load from the INTERNAL_UNKNOWN code, giving {"reason_code":
     * -1895825153, "message": "An internal error has occurred"}. Unlike the normal output, it has
     * no is_network_error or native_error_info fields.
     */
    private static final String INTERNAL_ERROR_JSON_STRING;
    
    /**
     * Maps bundle keys to the JSON field names they are copied under in errorBundle2JsonString.
     * HashMap iteration order is unspecified, so these fields come out in no fixed order.
     */
    private static final HashMap<String, String> ERROR_BUNDLE_COMMON_KEYS = new HashMap<String, String>();
    static {
        ERROR_BUNDLE_COMMON_KEYS.put("ndb", "versa_http_status_code");
        ERROR_BUNDLE_COMMON_KEYS.put("RhP", "versa_error");
        ERROR_BUNDLE_COMMON_KEYS.put("Lqz", "versa_error_code");
        ERROR_BUNDLE_COMMON_KEYS.put("pob", "versa_error_description");
    }
    
    static {
        INTERNAL_ERROR_JSON_STRING = String.format(
            "{ \"reason_code\": %d, \"message\":\"An internal error has occurred\" }",
            Integer.valueOf(-1895825153));
    }
    
    
    public static WritableMap createSessionResult(Bundle bundle) {
        final WritableMap session = Arguments.createMap();
        // Fetch token information.
        final String accessToken = bundle.getString("authtoken");
        final String accountId = bundle.getString("pl1");
        // Bundle.getLong returns 0 when "SRQ" is absent, so expiry_date becomes 0 rather than
        // being missing. putDouble stores the value as a double, which loses precision above 2^53.
        final Long expiryDate = bundle.getLong("SRQ");

        session.putString("access_token", accessToken);
        session.putString("user_id", accountId);
        session.putDouble("expiry_date", expiryDate.longValue());

        return session;
    }

    public static WritableMap createSignOutResult(Boolean isSuccess) {
        final WritableMap params = Arguments.createMap();
        return params;
    }

    public static WritableMap createSsoValidationResult(int ssoValidationState){
        final WritableMap map = Arguments.createMap();
        map.putInt("sso_validation_state", ssoValidationState);
        return map;
    }

    public static LandspeederErrorInfo createErrorInfo(Bundle errorBundle) {
        // Bundle.getInt yields 0 when "9qz" is missing, and since 0 is not registered, the name
        // becomes "INTERNAL_UNKNOWN".
        final int reasonCode = errorBundle.getInt("9qz");
        String reasonCodeName = LandspeederReasonCodeUtils.reasonCode2StringCode(reasonCode);
        final String jsonMessage = errorBundle2JsonString(errorBundle);
        LandspeederErrorInfo errorInfo = new LandspeederErrorInfo(reasonCodeName, jsonMessage);
        return errorInfo;
    }
    
    // error_code is the string version of Sony SSO reason_code
    // message is a JSON string
    public static LandspeederErrorInfo createErrorInfo(Exception exception) {
        int reasonCode = exception2ReasonCode(exception);
        final String reasonCodeName = LandspeederReasonCodeUtils.reasonCode2StringCode(reasonCode);
        final String message = exception2JsonString(exception, reasonCode);
        final LandspeederErrorInfo errorInfo = new LandspeederErrorInfo(reasonCodeName, message);
        return errorInfo;
    }

    private static String errorBundle2JsonString(Bundle errorBundle) {
        final int reasonCode = errorBundle.getInt("9qz");
        String errorMessage;
        // The bundle's own message wins whenever its key is present. Otherwise the reason-code
        // name doubles as the message, so code -2146500607 gives "USER_CANCELED".
        if (errorBundle.containsKey("errorMessage")) {
            errorMessage = errorBundle.getString("errorMessage");
        } else {
            errorMessage = LandspeederReasonCodeUtils.reasonCode2StringCode(reasonCode);
        }

        try {
            final JSONObject json = new JSONObject();
            json.put("reason_code", reasonCode);
            // org.json removes a key whose value is null, so an "errorMessage" entry that is
            // present but null leaves "message" out of the JSON.
            json.put("message", errorMessage);

            final CommonReasonCodeSpec spec = CommonReasonCodeSpec.lookupReasonCodeSpec(reasonCode);
            json.put("is_network_error", spec.isNetworkError());

            for (Map.Entry<String, String> entry : ERROR_BUNDLE_COMMON_KEYS.entrySet()) {
                final String key = entry.getKey();
                if (errorBundle.containsKey(key)){
                    json.put(entry.getValue(), errorBundle.get(key));
                }
            }

            final JSONObject nativeErrorInfo = new JSONObject();
            nativeErrorInfo.put("platform", "android");

            // Only records whether an "intent" entry exists; the intent itself is not serialized.
            nativeErrorInfo.put("with_intent", errorBundle.containsKey("intent"));
            final String webViewName = errorBundle.getString("webViewName");
            // TextUtils.isEmpty is true for both null and "", so the field appears only for a
            // non-empty name.
            if(!TextUtils.isEmpty(webViewName)) {
                nativeErrorInfo.put( "webViewName", webViewName );
            }
            json.put("native_error_info", nativeErrorInfo);

            return json.toString(0);
        } catch (JSONException ex) {
            return INTERNAL_ERROR_JSON_STRING;
        }
    }
    
    private static int exception2ReasonCode(final Exception exception) {
        // Only cancellation gets its own code, USER_CANCELED. PermissionException and every other
        // exception map to INTERNAL_UNKNOWN and differ only in the message built by
        // exception2JsonString.
        if (exception instanceof OperationCanceledException) {
            return -2146500607;
        }
        return -1895825153;
    }

    private static String exception2JsonString(Exception exception, int reasonCode) {
        final Map<String, Object> additionalErrorInfo = new HashMap<String, Object>();
        final String errorMessage;
        if (exception instanceof OperationCanceledException) {
            errorMessage = "The operation was canceled";
        } else if (exception instanceof PermissionException) {
            // The denied permissions become one bracketed, comma-separated string, which is placed
            // inside native_error_info rather than at the top level.
            final String revokedPermissions = Arrays.toString(((PermissionException) exception).getDeniedPermissions());
            additionalErrorInfo.put("insufficient_permissions", revokedPermissions);
            errorMessage = "Permissions to run application is not granted";
        } else {
            errorMessage = "An internal error has occurred";
        }

        try {
            final JSONObject json = new JSONObject();
            json.put("reason_code", reasonCode);
            json.put("message", errorMessage);

            final CommonReasonCodeSpec spec = CommonReasonCodeSpec.lookupReasonCodeSpec(reasonCode);
            json.put("is_network_error", spec.isNetworkError());

            final JSONObject nativeErrorInfo = new JSONObject();
            nativeErrorInfo.put("platform", "android");
            // Uses the simple name for the exception but the canonical name for its cause.
            // getCanonicalName is null for anonymous and local classes, and JSONObject.put drops a
            // key whose value is null, as it does for a null message.
            nativeErrorInfo.put("domain", exception.getClass().getSimpleName());
            nativeErrorInfo.put("description", exception.getMessage());
            final Throwable cause = exception.getCause();
            if (cause != null) {
                nativeErrorInfo.put("cause_domain", cause.getClass().getCanonicalName());
                nativeErrorInfo.put("cause_description", cause.getMessage());
            }
            for (final Map.Entry<String, Object> e : additionalErrorInfo.entrySet()) {
                nativeErrorInfo.put(e.getKey(), e.getValue());
            }
            json.put("native_error_info", nativeErrorInfo);
            
            return json.toString(0);
        } catch (final JSONException ex) {
            return INTERNAL_ERROR_JSON_STRING;
        }
    }
}
