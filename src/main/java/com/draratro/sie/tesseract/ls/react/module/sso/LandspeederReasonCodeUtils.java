/*
 * Maps integer reason codes to symbolic names through a lookup table that is filled once, when the
 * class is initialized. The static initializer calls register for each known code. register wraps
 * the code and name in an immutable ReasonCodeInfo and stores it in a shared SparseArray keyed by
 * the code. reasonCode2StringCode then reads that array and falls back to "INTERNAL_UNKNOWN" for
 * any code that was never registered. The array is written only from the static initializer and
 * only read afterwards, so callers need no setup call and never see a partly filled table.
 * LandspeederResponseUtils passes the returned name into each LandspeederErrorInfo it builds.
 */
package com.draratro.sie.tesseract.ls.react.module.sso;

import android.util.SparseArray;

public class LandspeederReasonCodeUtils {
    
    /**
     * Immutable pairing of a reason code with its name. The constructor is private, so in the code
     * shown, instances are created only by register.
     */
    static public class ReasonCodeInfo {
        private final int mReasonCode;
        private final String mReasonCodeName;
        
        private ReasonCodeInfo(int reasonCode, String name) {
            mReasonCode = reasonCode;
            mReasonCodeName = name;
        }
        public int getReasonCode() {
            return mReasonCode;
        }
        public String getReasonCodeName() {
            return mReasonCodeName;
        }
    }

    /**
     * Holds one entry per registered code, keyed by the int code itself, so negative and positive
     * codes work alike. SparseArray keeps its keys sorted and finds them by binary search, so the
     * order of the register calls below does not matter.
     */
    private static final SparseArray<ReasonCodeInfo> sReasonCodeInfoMap = new SparseArray<ReasonCodeInfo>();
    
    /**
     * Creates and stores one entry. SparseArray.put overwrites an existing key, so if a code were
     * registered twice, the later name would replace the earlier one.
     */
    private static void register(int reasonCode, String reasonCodeName) {
        ReasonCodeInfo info = new ReasonCodeInfo(reasonCode, reasonCodeName);
        sReasonCodeInfoMap.put(reasonCode, info);
    }
    
    static {
        // The static block runs once, when the class is first initialized and before
        // reasonCode2StringCode can run. Each call adds one code-to-name pair.
        register(-2147418111, "VERSA_NW_T_NO_HTTP_RESPONSE");
        register(-2147418110, "VERSA_NW_T_CONNECTION_TIMEOUT");
        register(-2147418109, "VERSA_NW_T_CONNECTION_POOL_TIMEOUT");
        register(-2147418108, "VERSA_NW_T_CONNECT");
        register(-2147418107, "VERSA_NW_T_NO_ROUTE_TO_HOST");
        register(-2147418096, "VERSA_NW_P_AUTHENTICATION");
        register(-2147418080, "VERSA_NW_S_SSL");
        register(-2147418079, "VERSA_NW_S_SSL_HANDSHAKE");
        register(-2147418078, "VERSA_NW_S_SSL_KEY");
        register(-2147418077, "VERSA_NW_S_SSL_PEER_UNVERIFIED");
        register(-2147418076, "VERSA_NW_S_SSL_PROTOCOL");
        register(-2147417857, "VERSA_NW_UNKNOWN");
        register(-2147352575, "VERSA_PR_INVALID_RESPONSE");
        register(-2147352574, "VERSA_PR_INVALID_DATA");
        register(-2147352573, "VERSA_PR_INVALID_REDIRECT_RESPONSE");
        register(-2147287040, "VERSA_SERVICE_END");
        register(-2147287039, "VERSA_BAD_REQUEST");
        register(-2147287038, "VERSA_UNKNOWN");
        register(-2147287036, "VERSA_NO_DATA_FOUND");
        register(-2147287035, "VERSA_UNKNOWN_RESOURCE");
        register(-2147287020, "VERSA_INVALID_LOGIN");
        register(-2147287013, "VERSA_INACTIVE_ACCOUNT");
        register(-2147287012, "VERSA_SUSPENDED_ACCOUNT");
        register(-2147287011, "VERSA_SUSPENDED_DEVICE");
        register(-2147286990, "VERSA_FAILED_AGE_REQUIREMENT");
        register(-2147286989, "VERSA_EMAIL_VERIFICATION_PRESENTED");
        register(-2147286976, "VERSA_WRONG_TOSUA_PRESENTED");
        register(-2147286969, "VERSA_INVALID_COUNTRY");
        register(-2147286957, "VERSA_UNDER_AGE_ACCOUNT");
        register(-2147286956, "VERSA_INVALID_DEVICE_ID");
        register(-2147286940, "VERSA_PASSWORD_EXPIRED");
        register(-2147286937, "VERSA_TOSUA_REACCEPTANCE_PRESENTED");
        register(-2147282945, "VERSA_PARAM_X_DUPLICATED");
        register(-2147282943, "VERSA_INVALID_TOKEN");
        register(-2147282942, "VERSA_MANDATORY_PARAM_MISSING");
        register(-2147282941, "VERSA_PARAM_MALFORMED");
        register(-2147282940, "VERSA_ACCOUNT_NOT_FOUND");
        register(-2147282939, "VERSA_DEVICE_NOT_FOUND");
        register(-2147282938, "VERSA_INVALID_CREDENTIALS");
        register(-2147282937, "VERSA_INVALID_SERVICE_ENTITY");
        register(-2147282936, "VERSA_MAX_DEVICE_EXCEEDED");
        register(-2147282935, "VERSA_MAX_ACCOUNT_EXCEEDED");
        register(-2147282926, "VERSA_INSUFFICIENT_SCOPE");
        register(-2147282910, "VERSA_QUERY_NOT_ALLOWED_FOR_POST");
        register(-2147282908, "VERSA_MALFORMED_BODY");
        register(-2147282905, "VERSA_MISSING_MANDATORY_ACCOUNT_ATTRIBS");
        register(-2147282893, "VERSA_RES_ID_COULD_NOT_BE_FOUND");
        register(-2147282892, "VERSA_PARAM_NOT_SUPPORTED");
        register(-2147282890, "VERSA_INVALID_REQUEST");
        register(-2147282889, "VERSA_UNAUTHORIZED_CLIENT");
        register(-2147282888, "VERSA_UNSUPPORTED_GRANT_TYPE");
        register(-2147282887, "VERSA_INVALID_SCOPE");
        register(-2147282885, "VERSA_TOKEN_NOT_FOUND");
        register(-2147282881, "VERSA_INVALID_REFRESH_TOKEN");
        register(-2147282880, "VERSA_NO_DETAILS_AVAILABLE");
        register(-2147282879, "VERSA_CLIENT_NOT_FOUND");
        register(-2147282878, "VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB");
        register(-2147282877, "VERSA_CLIENT_ALREADY_EXISTS");
        register(-2147282876, "VERSA_CLIENT_NOT_FOUND_2");
        register(-2147282875, "VERSA_USER_IS_NOT_AUTHENTICATED");
        register(-2147282874, "VERSA_SCOPE_NOT_FOUND");
        register(-2147282870, "VERSA_ACCESS_DENIED");
        register(-2147282869, "VERSA_TOKEN_EXPIRED");
        register(-2147282868, "VERSA_TOKEN_INVALID");
        register(-2147282867, "VERSA_INVALID_CLIENT");
        register(-2147282866, "VERSA_REDIRECT_URI_MISMATCH");
        register(-2147282865, "VERSA_METHOD_NOT_ALLOWED");
        register(-2147282864, "VERSA_ACCONT_BANNED");
        register(-2147282831, "VERSA_BACKEND_ERROR");
        register(-2147282830, "VERSA_PARAM_EXPIRED");
        register(-2147282824, "VERSA_RESOURCE_NOT_IMPLEMENTED");
        register(-2147282818, "VERSA_TOSUA_REACCEPTANCE_PRESENTED_FOR_SUB2");
        register(-2146238464, "ACCOUNT_WEBAPP_UNDEFINED");
        register(-2146238363, "ACCOUNT_WEBAPP_SESSION_EXPIRED");
        register(-2146238362, "ACCOUNT_WEBAPP_NETWORK_ERROR");
        register(-2146238361, "ACCOUNT_WEBAPP_MAINTENANCE_MODE");
        register(-2146238360, "ACCOUNT_WEBAPP_UNEXPECTED_SERVER_ERROR");
        register(-2146238359, "ACCOUNT_WEBAPP_UNEXPECTED_JAVASCRIPT_ERROR");
        register(-2146238358, "ACCOUNT_WEBAPP_CANCELED_BY_USER");
        register(-2146237465, "ACCOUNT_WEBAPP_FATAL_ERROR");
        register(-2147024895, "WL_NW_T_NO_HTTP_RESPONSE");
        register(-2147024894, "WL_NW_T_CONNECTION_TIMEOUT");
        register(-2147024893, "WL_NW_T_CONNECTION_POOL_TIMEOUT");
        register(-2147024892, "WL_NW_T_CONNECT");
        register(-2147024891, "WL_NW_T_NO_ROUTE_TO_HOST");
        register(-2147024880, "WL_NW_P_AUTHENTICATION");
        register(-2147024864, "WL_NW_S_SSL");
        register(-2147024863, "WL_NW_S_SSL_HANDSHAKE");
        register(-2147024862, "WL_NW_S_SSL_KEY");
        register(-2147024861, "WL_NW_S_SSL_PEER_UNVERIFIED");
        register(-2147024860, "WL_NW_S_SSL_PROTOCOL");
        register(-2147024641, "WL_NW_UNKNOWN");
        register(-2146959359, "WL_PR_INVALID_RESPONSE");
        register(-2146959358, "WL_PR_INVALID_DATA");
        register(-2146893823, "WL_SV_PERMISSION_DENIED");
        register(-2146828287, "VERSION_INETRNAL");
        register(-2146828286, "VERSION_INVALID_PARAMETER");
        register(-2146828285, "VERSION_CANNOT_CONNECT_URL");
        register(-2146828284, "VERSION_CANNOT_READ_XML");
        register(-2146828283, "VERSION_INVALID_XML");
        register(-2146828282, "VERSION_TIMEOUT");
        register(-2146828281, "VERSION_HTTP_RESPONSE_NOT_OK");
        register(-2146828160, "VERSION_UPDATE_REQUIRED");
        register(-2146828159, "VERSION_TERMINATED");
        register(-2146762751, "BROWSER_NOT_FOUND");
        register(-2146697215, "STORAGE_PREF_COMMIT_FAILED");
        register(-2146697214, "STORAGE_ACCOUNT_SAVE_FAILED");
        register(-2146697213, "STORAGE_ACCOUNT_LOAD_FAILED");
        register(-2146631679, "WB_AUTHENTICATION");
        register(-2146631678, "WB_BAD_URL");
        register(-2146631677, "WB_CONNECT");
        register(-2146631676, "WB_FAILED_SSL_HANDSHAKE");
        register(-2146631675, "WB_FILE");
        register(-2146631674, "WB_FILE_NOT_FOUND");
        register(-2146631673, "WB_HOST_LOOKUP");
        register(-2146631672, "WB_IO");
        register(-2146631671, "WB_PROXY_AUTHENTICATION");
        register(-2146631664, "WB_REDIRECT_LOOP");
        register(-2146631663, "WB_TIMEOUT");
        register(-2146631662, "WB_TOO_MANY_REQUESTS");
        register(-2146631661, "WB_UNKNOWN");
        register(-2146631660, "WB_UNSUPPORTED_AUTH_SCHEME");
        register(-2146631659, "WB_UNSUPPORTED_SCHEME");
        register(-2146631551, "WB_SSL_DATE_INVALID");
        register(-2146631550, "WB_SSL_EXPIRED");
        register(-2146631549, "WB_SSL_IDMISMATCH");
        register(-2146631548, "WB_SSL_INVALID");
        register(-2146631547, "WB_SSL_MAX_ERROR");
        register(-2146631546, "WB_SSL_NOTYETVALID");
        register(-2146631545, "WB_SSL_UNTRUSTED");
        register(-2146566143, "SEC_NO_SUCH_ALGORITHM");
        register(-2146565889, "SEC_UNKNOWN");
        register(-2146500607, "USER_CANCELED");
        register(-2146435071, "ACC_NOT_REGISTERED");
        register(-2146435070, "ACC_DIFFERENT");
        register(-2146369535, "SSO_SERVICE_PR_C_BIND_FAILED");
        register(-2146369534, "SSO_SERVICE_PR_C_UNKNOWN_TASK");
        register(-2146369533, "SSO_SERVICE_PR_C_INVOKE_FAILED");
        register(-2146369532, "SSO_SERVICE_PR_C_INVALID_RESPONSE");
        register(-2146369531, "SSO_SERVICE_PR_C_ACTIVITY_NOT_FOUND");
        register(-2146369530, "SSO_SERVICE_PR_S_INVALID_DATA");
        register(-2146369529, "SSO_SERVICE_PR_S_UNKNOWN");
        register(-2146303999, "SSO_SERVICE_RM_INVALID_REQUEST");
        register(-2146303998, "SSO_SERVICE_RM_INVALID_ARGUMENT");
        register(-2146303997, "SSO_SERVICE_RM_MALICIOUS_DATA");
        register(-2146303996, "SSO_SERVICE_RM_UNKNOWN");
        register(-2131755007, "GENERAL_RETRIEVE_SERVER_TIME_FAILED");
        register(-2131755006, "GENERAL_APK_EXPIRED");
        register(-2131755005, "GENERAL_JAR_EXPIRED");
        register(-2131755004, "GENERAL_ACTIVITY_NOT_SPECIFIED");
        // This name is also the fallback string that reasonCode2StringCode returns. So -1895825153
        // and any unregistered code yield the same text, and a caller cannot tell them apart by
        // name alone.
        register(-1895825153, "INTERNAL_UNKNOWN");
        // This is the only positive code in the table; SparseArray treats it like any other key.
        register(1879048193,  "SYSTEM_WEBVIEW_NEEDS_UPDATE");
        // This entry sits out of numeric order next to its VERSA neighbours above. Lookup is
        // unaffected because the array sorts its keys on insert.
        register(-2147282873, "VERSA_ACCOUNT_WAS_NOT_FOUND");
    }
    
    /**
     * Returns the registered name for reasonCode, or "INTERNAL_UNKNOWN" when there is none. Every
     * registered name is a non-null literal, so the result is never null. For example, -2146500607
     * gives "USER_CANCELED", while 0, which is not registered, gives "INTERNAL_UNKNOWN".
     */
    public static String reasonCode2StringCode(int reasonCode) {
        // SparseArray.get returns null for an absent key, and that null is what selects the
        // fallback below.
        ReasonCodeInfo info = sReasonCodeInfoMap.get(reasonCode);
        if (info != null) {
            return info.getReasonCodeName();
        }
        return "INTERNAL_UNKNOWN";
    }
}
