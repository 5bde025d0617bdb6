package com.draratro.sie.mps.rn.account.nauth;

import android.content.Context;

import auth.factory.AuthenticatorFactory;
import auth.AuthConfig;

import auth.ui.Authenticator;
import auth.ui.InsufficientCapabilityException;
import auth.ui.NoDelegateException;
import auth.ui.PermissionException;

import java.util.concurrent.ExecutorService;

/**
 * Helper class for NativeAuthModule to invoke auth SDK for sign-in.
 */

public class SignInExecutor {

  private final Context context;
  private AuthConfig authConfig;

  public SignInExecutor(final Context context, final AuthConfig authConfig) {
    this.context = context;
    this.authConfig = authConfig;
  }

  /**
   * Executes sign-in in an arbitrary thread.
   *
   * @param executor Executor to submit sign-in task. DO NOT use the UI thread.
   * @param timeout Max wait milliseconds before returning from sign-in task.
   * @param params Parameters to invoke the auth SDK's sign-in.
   * @throws InsufficientCapabilityException
   * @throws PermissionException
   * @throws NoDelegateException
   */
  public void signIn(final ExecutorService executor, final int timeout, final SignInParams params)
      throws InsufficientCapabilityException, PermissionException, NoDelegateException {

    // A negative timeout means the default of 60 000 ms; zero passes through unchanged.
    final int maxWaitMillis = timeout < 0 ? 60 * 1000 : timeout;
    Authenticator authenticator = AuthenticatorFactory.create(context, authConfig);
    // Once a task exists, initialize returns false and keeps the first executor and timeout; the
    // return value is not checked here. start then throws IllegalStateException if a task was
    // already submitted.
    SignInManager.getInstance().initialize(context, executor, maxWaitMillis);
    SignInManager.getInstance().start(authenticator, params);
  }
}
