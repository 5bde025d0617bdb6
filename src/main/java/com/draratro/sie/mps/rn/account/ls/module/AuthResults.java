/*
 * Converts sign-in outcomes between Bundles, React Native maps and ServiceExceptions for the
 * JavaScript bridge. Success bundles become WritableMaps. Failures become a ServiceException whose
 * name comes from a numeric reason code and whose detail is a JSON string, built by errorJson for
 * error bundles or by exceptionJson for thrown exceptions. The static errorKeys map, filled once
 * at class load, selects extra bundle entries copied into error JSON.
 */
package com.draratro.sie.mps.rn.account.ls.module;

import app.events.ErrorCodes;
import app.events.ServiceException;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCodeSpec;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import auth.ui.PermissionException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to convert authentication results to/from bundles in React Native bridge.
 */
public class AuthResults {

  /**
   * Missing strings become null map values and a missing expiry reads as 0. The expiry is stored
   * as a double because WritableMap has no long setter, so values above 2^53 lose precision.
   */
  public static WritableMap signInMap(final Bundle signInResult) {
    WritableMap params = Arguments.createMap();
    String accessToken = signInResult.getString("authtoken");
    String userId = signInResult.getString("pl1");
    long expiryDate = signInResult.getLong("SRQ");
    String id_token = signInResult.getString("V4e");
    params.putString("access_token", accessToken);
    params.putString("user_id", userId);
    params.putDouble("expiry_date", expiryDate);
    // id_token is left out of the map entirely when absent, rather than written as null.
    if (id_token != null) {
      params.putString("id_token", id_token);
    }
    return params;
  }

  /**
   * Exposes the same bundle entry that signInMap reports as access_token, here under the name
   * code.
   */
  public static WritableMap authCodeMap(final Bundle signInResult) {
    WritableMap params = Arguments.createMap();
    String code = signInResult.getString("authtoken");
    params.putString("code", code);
    return params;
  }

  /**
   * normalizeCode mutates and returns the same bundle, so errorJson also sees the rewritten reason
   * code, and the exception name and the JSON reason_code agree.
   */
  public static ServiceException buildErrorResult(final Bundle response) {
    Bundle normalized = normalizeCode(response);
    String name = ErrorCodes.getErrorName(normalized.getInt("9qz"));
    String errorInfo = errorJson(response);
    return new ServiceException(name, errorInfo);
  }

  /**
   * Example: an AuthenticatorException caused by IllegalStateException gets errorCode -2131755001,
   * which supplies both the exception name and the JSON reason_code.
   */
  static ServiceException buildExceptionResult(final Exception ce) {
    int errorCode = errorCode(ce);
    String name = ErrorCodes.getErrorName(errorCode);
    String errorInfo = exceptionJson(ce, errorCode);
    return new ServiceException(name, errorInfo);
  }

  /**
   * The synthetic bundle has no error message, so errorJson uses the error name as message and
   * adds web_view_name to native_error_info.
   */
  static ServiceException buildWebViewError(final String webViewName) {
    Bundle response = new Bundle();
    response.putInt("9qz", 1879048193);
    response.putString("webViewName", webViewName);
    return buildErrorResult(response);
  }

  static WritableMap booleanMap(final Boolean result) {
    WritableMap params = Arguments.createMap();
    // Unboxes result, so a null argument throws NullPointerException.
    params.putBoolean("result", result);
    return params;
  }

  public static WritableMap cookieMap(final Bundle cookies) {
    WritableMap params = Arguments.createMap();
    String npsso = cookies.getString("cSf");
    String dars = cookies.getString("bRt");
    // A missing expiry defaults to 0 and is sent as the string "0"; the two cookie strings may be
    // null.
    long expires = cookies.getLong("l3g", 0L);
    params.putString("npsso", npsso);
    params.putString("dars", dars);
    params.putString("npsso_expires", String.valueOf(expires));
    return params;
  }
  
  static WritableMap validationStateMap(final int validationState) {
    WritableMap params = Arguments.createMap();
    params.putInt("sso_validation_state", validationState);
    return params;
  }
  
  /**
   * Emits reason_code, message, is_network_error and any errorKeys entries present in the bundle
   * under their mapped names. It also emits native_error_info, which records the platform, whether
   * AccountManager.KEY_INTENT was present and the web view name if one was set.
   */
  private static String errorJson(final Bundle bundle) {
    int reasonCode = bundle.getInt("9qz");
    String message = "";
    // An explicit KEY_ERROR_MESSAGE wins even if its value is null; otherwise the message is the
    // error name for the reason code.
    if (bundle.containsKey(AccountManager.KEY_ERROR_MESSAGE)) {
      message = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
    } else {
      message = ErrorCodes.getErrorName(reasonCode);
    }
    try {
      JSONObject json = new JSONObject();
      json.put("reason_code", reasonCode);
      json.put("message", message);
      CommonReasonCodeSpec ec = CommonReasonCodeSpec.lookupReasonCodeSpec(reasonCode);
      json.put("is_network_error", ec.isNetworkError());
      for (Map.Entry<String, String> entry : errorKeys.entrySet()) {
        String key = entry.getKey();
        if (bundle.containsKey(key)) {
          json.put(entry.getValue(), bundle.get(key));
        }
      }
      JSONObject errors = new JSONObject();
      errors.put("platform", "android");
      errors.put("with_intent", bundle.containsKey(AccountManager.KEY_INTENT));
      String webViewName = bundle.getString("webViewName");
      if (!TextUtils.isEmpty(webViewName)) {
        errors.put("web_view_name", webViewName);
      }
      json.put("native_error_info", errors);
      return json.toString(0);
    } catch (JSONException jce) {
    }
    // Reached only when building the JSON throws JSONException; a fixed generic error document is
    // returned instead of propagating.
    return "{ \"reason_code\":-1895825153,\"message\":\"An internal error has occurred\" }";
  }

  /**
   * Emits the same top-level fields as errorJson. native_error_info carries the exception's simple
   * class name and message, its cause's canonical name and message when present, and any extras
   * gathered in additional.
   */
  private static String exceptionJson(final Exception ce, final int reasonCode) {
    Map<String, Object> additional = new HashMap<>();
    String message = "An internal error has occurred";
    if (ce instanceof OperationCanceledException) {
      message = "The operation was canceled";
    } else if (ce instanceof AuthenticatorException) {
      // The cause's message is used. The three known cause types get a default text only when that
      // message is empty, and any other cause, or none, gets the generic text.
      message = ce.getCause() != null ? ce.getCause().getMessage() : null;
      if (ce.getCause() instanceof IllegalStateException) {
        if (TextUtils.isEmpty(message)) {
          message = "Invalid state";
        }
      } else if (ce.getCause() instanceof IllegalArgumentException) {
        if (TextUtils.isEmpty(message)) {
          message = "Invalid argument was specified";
        }
      } else if (ce.getCause() instanceof UnsupportedOperationException) {
        if (TextUtils.isEmpty(message)) {
          message = "Unsupported operation was specified";
        }
      } else {
        message = "An internal error has occurred";
      }
    } else if (ce instanceof PermissionException) {
      PermissionException pe = (PermissionException) ce;
      // Denied permissions are rendered as one string such as "[a, b]" and later merged into
      // native_error_info.
      additional.put("insufficient_permissions", Arrays.toString(pe.getDeniedPermissions()));
      message = "Permissions to run application is not granted";
    }
    try {
      JSONObject json = new JSONObject();
      json.put("reason_code", reasonCode);
      json.put("message", message);
      CommonReasonCodeSpec ec = CommonReasonCodeSpec.lookupReasonCodeSpec(reasonCode);
      json.put("is_network_error", ec.isNetworkError());
      JSONObject errors = new JSONObject();
      errors.put("platform", "android");
      errors.put("domain", ce.getClass().getSimpleName());
      errors.put("description", ce.getMessage());
      Throwable cause = ce.getCause();
      if (cause != null) {
        errors.put("cause_domain", cause.getClass().getCanonicalName());
        errors.put("cause_description", cause.getMessage());
      }
      for (Map.Entry<String, Object> entry : additional.entrySet()) {
        errors.put(entry.getKey(), entry.getValue());
      }
      json.put("native_error_info", errors);
      return json.toString(0);
    } catch (JSONException jce) {
    }
    return "{ \"reason_code\":-1895825153,\"message\":\"An internal error has occurred\" }";
  }

  /**
   * Anything not matched, including PermissionException, falls back to the generic code.
   * IllegalArgumentException and UnsupportedOperationException causes share one code.
   */
  public static int errorCode(final Exception ce) {
    if (ce instanceof OperationCanceledException) {
      return -2146500607;
    } else if (ce instanceof AuthenticatorException) {
      if (ce.getCause() instanceof IllegalStateException) {
        return -2131755001;
      } else if (ce.getCause() instanceof IllegalArgumentException) {
        return -2131755002;
      } else if (ce.getCause() instanceof UnsupportedOperationException) {
        return -2131755002;
      } else {
        return -1895825153;
      }
    }
    return -1895825153;
  }

  /**
   * Rewrites the code in place, so the caller's bundle changes too. Example: -2147352573 becomes
   * -2147352575; any other code is left as is.
   */
  private static Bundle normalizeCode(final Bundle bundle) {
    int code = bundle.getInt("9qz");
    if (code == -2147352573) {
      bundle.putInt("9qz", -2147352575);
    }
    return bundle;
  }

  /**
   * Maps bundle keys to the JSON field names used by errorJson; the static block below fills it
   * when the class loads.
   */
  private static final HashMap<String, String> errorKeys = new HashMap<>();

  static {
    errorKeys.put("ndb", "versa_http_status_code");
    errorKeys.put("RhP", "versa_error");
    errorKeys.put("Lqz", "versa_error_code");
    errorKeys.put("pob", "versa_error_description");
    errorKeys.put("mzX", "pdr_scheme_error");
  }

}
