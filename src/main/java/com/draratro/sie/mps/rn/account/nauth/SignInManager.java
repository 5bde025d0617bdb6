/*
 * Coordinates a single sign-in per process through one shared instance. initialize stores the
 * executor and creates the task, start attaches the authenticator and parameters and submits the
 * task, and deliverResult waits on the future and settles a React promise. A successful result or
 * the first error is cached, so later deliverResult calls answer at once. Every field is read and
 * written under lock.
 */
package com.draratro.sie.mps.rn.account.nauth;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import com.draratro.sie.mps.rn.account.ls.module.AuthResults;

import auth.protocol.AccountInfo;

import auth.ui.AccountException;
import auth.ui.Authenticator;

import app.events.ServiceException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The dispatcher singleton of auth sign-in tasks inside this module.
 */
public class SignInManager {

  private ExecutorService executor;
  private int maxWaitMillis;
  private Future<Bundle> future;
  private SignInTask task;
  private NativeAuthErrors.NativeAuthException error;
  private Bundle resultBundle;
  private final Object lock = new Object();

  private static SignInManager instance = new SignInManager();

  private SignInManager() {
  }

  public static SignInManager getInstance() {
    return instance;
  }

  /**
   *
   * @param context app context
   * @param executor executor for dispatching an authentication task
   * @param timeoutMillis milliseconds to wait for blocking call
   * @return true if initialized correctly
   */
  boolean initialize(final Context context, final ExecutorService executor, final int timeoutMillis) {
    // Only the first call succeeds; task is never cleared, so later calls return false and keep
    // the original executor.
    synchronized (lock) {
      if (task != null) {
        return false;
      } else {
        this.executor = executor;
        this.maxWaitMillis = timeoutMillis;
        this.task = new SignInTask(context);
        return true;
      }
    }
  }

  void start(final Authenticator authenticator, final SignInParams params) {
    // Must follow a successful initialize and can run only once, since future stays set after
    // submission.
    synchronized (lock) {
      if (task == null) {
        throw new IllegalStateException("This instance has not been initialized yet.");
      } else if (authenticator == null || params == null) {
        throw new IllegalArgumentException("The parameter must not be null.");
      } else if (future != null) {
        throw new IllegalStateException("The sign-in task has already been invoked.");
      }
      task.setAuthenticator(authenticator);
      task.setParams(params);
      future = executor.submit(task);
    }
  }

  void deliverResult(final int timeoutMillis, final Promise promise) {
    // The lock is held while blocking in future.get, so initialize and start on other threads wait
    // up to timeoutMillis.
    synchronized (lock) {
      if (resultBundle != null && promise != null) {
        WritableMap map = AuthResults.signInMap(resultBundle);
        promise.resolve(map);
        return;
      }
      if (error != null && promise != null) {
        promise.reject(error.getCode(), error.getMessage());
        return;
      }

      // A null future means start was never called; the rejection uses the NOT_INVOKED code name.
      if (future == null && promise != null) {
        promise.reject(NativeAuthErrors.describe(NativeAuthErrors.AUTH_ERROR_NOT_INVOKED),
                "No future, maybe sign-in task has not been invoked.");
        return;
      }

      if (future.isCancelled() && promise != null) {
        promise.reject(NativeAuthErrors.describe(NativeAuthErrors.AUTH_ERROR_CANCELLED),
                "Sign-in task was cancelled.");
        return;
      }

      // A timeout throws TimeoutException, which is cached as NATIVE_AUTH_TIMEOUT; later calls
      // then reject with that error even if the task completes afterwards.
      try {
        resultBundle = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        if (promise != null) {
          WritableMap map = AuthResults.signInMap(resultBundle);
          promise.resolve(map);
        }
      } catch (Exception e) {
        if (promise != null) {
          if (error == null) {
            // unwrap the cause of an ExecutionException
            Exception cause = e instanceof ExecutionException && e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            // Example: when call throws the ServiceException from buildErrorResult, get wraps it
            // in ExecutionException. Unwrapping lets fromException keep that code and message
            // instead of reporting NATIVE_AUTH_FAILED.
            this.error = NativeAuthErrors.fromException(cause);
          }
          promise.reject(error.getCode(), error.getMessage());
        }
      }
    }
  }

  /**
   * A task to invoke sign-in for auth-sdk.
   */
  private static class SignInTask implements Callable<Bundle> {

    private final Context context;
    private SignInParams params;
    private Authenticator authenticator;

    public SignInTask(final Context context) {
      this.context = context;
    }

    /**
     * Blocks in getResult until the authenticator finishes, so it runs on the executor thread. A
     * response without a true KEY_BOOLEAN_RESULT is thrown as a ServiceException, and only a
     * success clears the stored event.
     */
    @Override
    public Bundle call() throws ServiceException, AuthenticatorException, OperationCanceledException,
            AccountException, IOException {
      AccountManagerFuture<Bundle> amf = fetchAccountFuture();
      Bundle response = amf.getResult();

      boolean result = response.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);

      if (!result) {
        throw AuthResults.buildErrorResult(response);
      }
      // Clear the stored event
      com.draratro.sie.mps.rn.account.ls.client.AccountEventStore.getInstance().clearStoredEvent(context);
      return response;
    }

    /**
     * Relies on start having set params and authenticator before submission; the two trailing
     * arguments are passed as null.
     */
    private AccountManagerFuture<Bundle> fetchAccountFuture() throws AccountException {
      AccountInfo accountInfo = params.accountInfo;
      return authenticator.signIn(params.interactive, params.activity,
              accountInfo.getClientId(), accountInfo.getClientSecret(), accountInfo.getRedirectUri(), accountInfo.getScope(),
              params.accountType, params.options, null, null);
    }

    public void setParams(SignInParams params) {
      this.params = params;
    }

    public void setAuthenticator(Authenticator authenticator) {
      this.authenticator = authenticator;
    }
  }
}
