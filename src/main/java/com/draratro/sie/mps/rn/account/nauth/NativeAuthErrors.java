/*
 * Turns exceptions from the sign-in flow into NativeAuthException values that carry a string code
 * name and a message. Integer codes are registered with their names in a SparseArray when the
 * class loads, and describe looks up a name by code. fromException passes ServiceException and
 * NativeAuthException details through and classifies anything else with codeOf and messageOf.
 */
package com.draratro.sie.mps.rn.account.nauth;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.text.TextUtils;
import android.util.SparseArray;

import app.events.ServiceException;

import auth.ui.AccountException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Maps error codes and descriptions.
 */

public class NativeAuthErrors {

  private static final SparseArray<ErrorCode> codes = new SparseArray<>();

  /**
   * Example: a TimeoutException becomes code name NATIVE_AUTH_TIMEOUT with its own message, or
   * with its class name if that message is empty.
   */
  public static NativeAuthException fromException(Exception e) {
    if (e instanceof ServiceException) {
      ServiceException se = (ServiceException) e;
      return new NativeAuthException(se.getCode(), se.getMessage());
    } else if (e instanceof NativeAuthException) {
      return (NativeAuthException) e;
    } else {
      int code = codeOf(e);
      String codeDescription = describe(code);
      String message = messageOf(e);
      return new NativeAuthException(codeDescription, message);
    }
  }

  private static String messageOf(Exception e) {
    String message;
    // For an ExecutionException the wrapped cause's message is used and is not replaced when
    // empty.
    if (e instanceof ExecutionException) {
      message = e.getCause().getMessage();
    } else {
      message = e.getMessage();
      if (TextUtils.isEmpty(message)) {
        message = e.getClass().getName();
      }
    }
    return message;
  }

  private static int codeOf(Exception e) {
    // Checks run in order, so an exception matching several types gets the first matching code.
    // IOException, AuthenticatorException and ExecutionException all map to NATIVE_AUTH_FAILED.
    if (e instanceof AccountException) {
      return AUTH_ERROR_INCORRECT;
    } else if (e instanceof OperationCanceledException) {
      return AUTH_ERROR_CANCELLED;
    } else if (e instanceof IOException) {
      return AUTH_ERROR_FAILED;
    } else if (e instanceof AuthenticatorException) {
      return AUTH_ERROR_FAILED;
    } else if (e instanceof InterruptedException) {
      return AUTH_ERROR_INTERRUPTED;
    } else if (e instanceof TimeoutException) {
      return AUTH_ERROR_TIMEOUT;
    } else if (e instanceof ExecutionException) {
      return AUTH_ERROR_FAILED;
    } else {
      return AUTH_ERROR_UNKNOWN;
    }
  }

  /**
   * Unregistered codes return the same name as AUTH_ERROR_UNKNOWN.
   */
  public static String describe(int errorCode) {
    ErrorCode error = codes.get(errorCode);
    if (error != null) {
      return error.getDescription();
    } else {
      return "NATIVE_AUTH_UNKNOWN";
    }
  }

  /**
   * Holds its message in its own field and overrides getMessage, since nothing is passed to the
   * Exception constructor.
   */
  public static class NativeAuthException extends Exception {

    private final String code;
    private final String message;

    public NativeAuthException(String code, String message) {
      this.code = code;
      this.message = message;
    }

    @Override
    public String getMessage() {
      return message;
    }

    public String getCode() {
      return code;
    }
  }

  private static class ErrorCode {
    private final int code;
    private final String description;

    public String getDescription() {
      return description;
    }

    private ErrorCode(int code, String description) {
      this.code = code;
      this.description = description;
    }
  }

  /**
   * Registering the same code a second time would replace the earlier entry in the SparseArray.
   */
  private static void register(int code, String description) {
    ErrorCode errorCode = new ErrorCode(code, description);
    codes.put(code, errorCode);
  }

  static final int AUTH_ERROR_NOT_INVOKED = 0x83000000 + 11;

  private static final int AUTH_ERROR_RESET = 0x83000000 + 12;

  private static final int AUTH_ERROR_FAILED = 0x83000000 + 13; // failed to sign-in

  private static final int AUTH_ERROR_TIMEOUT = 0x83000000 + 14; // launched but timeout

  static final int AUTH_ERROR_CANCELLED = 0x83000000 + 15;

  private static final int AUTH_ERROR_INTERRUPTED = 0x83000000 + 16;

  private static final int AUTH_ERROR_INCORRECT = 0x83000000 + 17;

  private static final int AUTH_ERROR_UNKNOWN = 0x83000000 + 18;


  static {
    // Runs once at class load, after the codes field is initialized, because static initializers
    // run in textual order.
    register(AUTH_ERROR_NOT_INVOKED, "NATIVE_AUTH_NOT_INVOKED");
    register(AUTH_ERROR_RESET, "NATIVE_AUTH_RESET");
    register(AUTH_ERROR_FAILED, "NATIVE_AUTH_FAILED");
    register(AUTH_ERROR_TIMEOUT, "NATIVE_AUTH_TIMEOUT");
    register(AUTH_ERROR_CANCELLED, "NATIVE_AUTH_CANCELLED");
    register(AUTH_ERROR_INTERRUPTED, "NATIVE_AUTH_INTERRUPTED");
    register(AUTH_ERROR_INCORRECT, "NATIVE_AUTH_INCORRECT");
    register(AUTH_ERROR_UNKNOWN, "NATIVE_AUTH_UNKNOWN");
  }
}
