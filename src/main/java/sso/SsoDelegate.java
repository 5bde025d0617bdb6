/*
 * Declares the operations an SSO delegate offers the rest of the app: account and credential
 * operations that return AccountManagerFuture results and report through an AccountManagerCallback
 * on a Handler, plus synchronous calls for account name, id, session token, login, logging flags
 * and disposal. SsoManager returns an instance of this type from createSsoDelegate, built by the
 * chosen SsoDelegateInfo. AbstractSsoDelegate is the shared base that implements the lifecycle and
 * session parts and leaves the account operations to subclasses. Most account operations declare
 * AccountException, which AbstractSsoDelegate.checkNotInvalid throws once the delegate is
 * invalidated or disposed.
 */
package sso;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import auth.ui.AccountException;
import auth.ui.AccountType;
import auth.ui.AuthenticatorException2;
import auth.ui.TokenType;

import org.json.JSONObject;

public interface SsoDelegate {
	public AccountManagerFuture<Bundle> fetchUserInfo(
			AccountManagerCallback<Bundle> keyManagerCallback,
			Handler mainThreadHandler) throws AccountException;

    /**
     * In AbstractSsoDelegate this takes effect once: the state becomes Disposed, package
     * monitoring stops and queued tasks are paused.
     */
    public void dispose();

    public AccountManagerFuture<Bundle> fetchData(String accessToken,
            String url, String method, String params, String headerParams, Bundle options,
            AccountManagerCallback<Bundle> keyManagerCallback,
            Handler handler) throws AccountException;

    /**
     * AbstractSsoDelegate returns the current DRm held by SessionManager.
     */
    public String getAccountName();
    /**
     * AbstractSsoDelegate returns null.
     */
    public Integer getAccountId() throws AuthenticatorException2;

    public AccountManagerFuture<Boolean> confirmCredentials(
    	TokenType tokenType, String tokenKey, String accountName, String password,
            final AccountManagerCallback<Boolean> callback, final Handler handler) throws AccountException;

    /**
     * AbstractSsoDelegate returns false when invalidated or disposed, for an empty destination or
     * when SessionManager rejects it, and true otherwise.
     */
    public boolean login(String destination);

    /**
     * AbstractSsoDelegate treats the two values as the debug-build and SDK debug-build flags and
     * always returns true.
     */
    public boolean setLoggingEnabled(boolean enabled, boolean logPrivateInfo);

    /**
     * AbstractSsoDelegate returns the default account name read at construction.
     */
    public String getSessionToken();

    public AccountManagerFuture<Bundle> addAccount(
            final Activity activity, final String destination, final String deviceId,
            final String accountType, final String alias, final String password,
            final Bundle options, final AccountManagerCallback<Bundle> callback,
            final Handler handler) throws AccountException;

     public AccountManagerFuture<Boolean> removeAccount(
            final Activity activity, final String targetAccountName, final String accountName,
            final AccountManagerCallback<Boolean> callback, final Handler handler) throws AccountException;

    public AccountManagerFuture<Bundle> getAuthTokenInteractive(
            final boolean notifyAuthFailure,
            final Activity activity, final String accountName,
    		final String tokenType, final AccountManagerCallback<Bundle> callback,
            final Handler handler) throws AccountException;

    public AccountManagerFuture<Bundle> updateCredentials(final Activity activity,
            final String accountName, final String authTokenType, final String username,
            final String password, final Bundle options, final AccountManagerCallback<Bundle> callback,
            final Handler handler, final boolean expectActivityMigrateAccount) throws AccountException;

    public AccountType getProviderType();

    public AccountManagerFuture<JSONObject> getUserProfile(
            final TokenType tokenKey, final String userName, final String password,
            final String name, final AccountManagerCallback<JSONObject> callback,
            final Handler handler) throws AccountException;

    public AccountManagerFuture<Boolean> hasFeatures(
            final TokenType tokenKey, final String requiredFeature, final String userName,
            final String password, final AccountManagerCallback<Boolean> callback,
            final Handler handler) throws AccountException;

    public AccountManagerFuture<Bundle> getAuthTokenByFeatures(final boolean notifyAuthFailure,
            final Activity activity, final String accountAuthenticatorResponse,
            final String accountName, final String accountType, final String authTokenType,
            final String requiredFeatures, final Bundle options,
            final AccountManagerCallback<Bundle> callback, final Handler handler) throws AccountException;

    public AccountManagerFuture<Bundle> migrate(
            String targetAccountName, AccountManagerCallback<Bundle> callback,
            Handler s
    ) throws AccountException;
}
