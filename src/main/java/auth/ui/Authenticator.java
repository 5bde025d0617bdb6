/*
 * A thin facade: each public instance method forwards one call to the SsoDelegate given at
 * construction and returns the delegate's future or value unchanged, adding no checks, threading
 * or state of its own. Several calls map to delegate methods with different names and pass only
 * some of their arguments, so check each mapping before changing a signature. Token-type names
 * arrive as strings and are turned into TokenType by toTokenType before reaching the delegate.
 */
package auth.ui;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import org.json.JSONObject;

import sso.SsoDelegate;

import token.Token;

/**
 * The sign-in library's entry: it keeps the app's logger set here (the older client's
 * SsoClientManager.setLog; the library's log lines are app.util.Logger's, which write nothing), and
 * hands each call of the app to the SSO delegate it was made with.
 */
public class Authenticator {
    public enum ResultType {
        SUCCESS,
        CANCELED,
        ERROR
    }

    /**
     * Static, so one logger serves every Authenticator; written under the class lock in
     * setResultHandler.
     */
    private static Token log;

    private final SsoDelegate delegate;

    public Authenticator(SsoDelegate delegate) {
        this.delegate = delegate;
    }

    public static synchronized void setResultHandler(Token logger) {
        log = logger;
    }

    public SsoDelegate getDelegate() {
        return delegate;
    }

    public AccountManagerFuture<Bundle> signIn(boolean showUi, Activity activity, String clientId, String clientSecret,
            String scope, String redirectUri, String partnerId, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) throws AccountException {
        // Forwarded to getAuthTokenByFeatures with every argument in the same order, showUi first.
        return delegate.getAuthTokenByFeatures(showUi, activity, clientId, clientSecret, scope, redirectUri, partnerId,
                options, callback, handler);
    }

    public AccountManagerFuture<Bundle> createAccount(Activity activity, String clientId, String clientSecret,
            String scope, String redirectUri, String partnerId, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) throws AccountException {
        // Takes the same arguments as signIn without showUi, forwarded to addAccount.
        return delegate.addAccount(activity, clientId, clientSecret, scope, redirectUri, partnerId, options, callback,
                handler);
    }

    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String clientSecret, String scope,
            String redirectUri, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler)
            throws AccountException {
        // Takes no partnerId; updateCredentials receives a fixed false as its last argument.
        return delegate.updateCredentials(activity, clientId, clientSecret, scope, redirectUri, options, callback,
                handler, false);
    }

    public AccountManagerFuture<Bundle> getAccessToken(String clientId, String clientSecret, String scope,
            String partnerId, String duid, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler)
            throws AccountException {
        return delegate.fetchData(clientId, clientSecret, scope, partnerId, duid, options, callback, handler);
    }

    public AccountManagerFuture<JSONObject> getToken(TokenType tokenType, String clientId, String clientSecret,
            String scope, String partnerId, String duid, Bundle options, AccountManagerCallback<JSONObject> callback,
            Handler handler) throws AccountException {
        // Only tokenType, clientId, scope, partnerId, callback and handler reach getUserProfile;
        // clientSecret, duid and options are accepted but not passed on.
        return delegate.getUserProfile(tokenType, clientId, scope, partnerId, callback, handler);
    }

    public AccountManagerFuture<Boolean> isExistToken(String clientId, String clientSecret, String scope,
            String partnerId, String duid, String tokenType, Bundle options, AccountManagerCallback<Boolean> callback,
            Handler handler) throws AccountException {
        // The string tokenType is converted first, so an unrecognized name reaches hasFeatures as
        // null; clientSecret, duid and options are not passed on.
        return delegate.hasFeatures(toTokenType(tokenType), clientId, scope, partnerId, callback, handler);
    }

    public AccountManagerFuture<Boolean> deleteToken(String clientId, String clientSecret, String scope, String token,
            String partnerId, String tokenType, Bundle options, AccountManagerCallback<Boolean> callback,
            Handler handler) throws AccountException {
        // The converted type and the token go to confirmCredentials; e.g. "sso_token" becomes
        // TokenType.SSO_TOKEN and "id_token" becomes null.
        return delegate.confirmCredentials(toTokenType(tokenType), clientId, scope, token, callback, handler);
    }

    public AccountManagerFuture<Bundle> getSsoCookie(AccountManagerCallback<Bundle> callback, Handler handler)
            throws AccountException {
        return delegate.fetchUserInfo(callback, handler);
    }

    public AccountManagerFuture<Bundle> setSsoCookie(String cookie, AccountManagerCallback<Bundle> callback,
            Handler handler) throws AccountException {
        return delegate.migrate(cookie, callback, handler);
    }

    public AccountManagerFuture<Bundle> signOut(Boolean cookieOnly, Activity activity, String accountId,
            String partnerId, AccountManagerCallback<Bundle> callback, Handler handler) throws AccountException {
        // Boolean.TRUE.equals turns a null cookieOnly into false instead of failing on unboxing.
        return delegate.getAuthTokenInteractive(Boolean.TRUE.equals(cookieOnly), activity, accountId, partnerId,
                callback, handler);
    }

    public AccountManagerFuture<Boolean> legacySignOut(Activity activity, String accountId, String partnerId,
            AccountManagerCallback<Boolean> callback, Handler handler) throws AccountException {
        // Forwarded to removeAccount; its future yields a Boolean rather than a Bundle.
        return delegate.removeAccount(activity, accountId, partnerId, callback, handler);
    }

    public String getDuid() {
        return delegate.getSessionToken();
    }

    /** The environment (the server the delegate signs in at) that login sets (the older client's setEnv). */
    public String getNpEnv() {
        return delegate.getAccountName();
    }

    public Integer getLibraryVersion() throws AuthenticatorException2 {
        // Can throw AuthenticatorException2 from getAccountId, while the other plain getters here
        // throw nothing.
        return delegate.getAccountId();
    }

    public void setFeatureFlags(boolean passkey, boolean dars) {
        // Both flags are passed in the same order to setLoggingEnabled.
        delegate.setLoggingEnabled(passkey, dars);
    }

    public AccountType getSsoType() {
        return delegate.getProviderType();
    }

    public void dispose() {
        // Only the delegate is disposed; this object keeps its reference, and its other methods
        // still forward to it.
        delegate.dispose();
    }

    /**
     * "refresh_token" and "sso_token", as the account module names them; null for any other.
     */
    private static TokenType toTokenType(String tokenType) {
        // Exact, case-sensitive match: "REFRESH_TOKEN" or null gives null, and calling equals on
        // the literal keeps a null input from throwing.
        if ("refresh_token".equals(tokenType)) {
            return TokenType.REFRESH_TOKEN;
        }
        return "sso_token".equals(tokenType) ? TokenType.SSO_TOKEN : null;
    }
}
