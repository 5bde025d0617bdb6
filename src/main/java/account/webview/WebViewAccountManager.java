/*
 * Drives sign-in, sign-out and token checks for the in-app web view account type. Each public
 * operation reads the account name and request options on the caller's thread, then passes execute
 * a BrowserLaunchFuture. Its validate rejects disposed or invalidated sessions and bad arguments,
 * its doInBackground does the work through AuthUrls, the client and the account store, and its
 * processResult or processError shapes the outcome. Sign-in tries a stored refresh token, then the
 * cookie's SSO value, then an authorization code from the web view. Tokens are verified before
 * they are saved and returned, and errors become bundles that may carry an intent that reopens the
 * web view.
 */
package account.webview;

import auth.ui.AccountAction;
import auth.ui.AccountException;
import auth.ui.AccountType;
import auth.ui.AuthRedirectActivity;
import auth.ui.TokenType;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import auth.oauth.AuthRequestOption;
import auth.oauth.AuthUrls;
import auth.oauth.TokenRequestInfo;

import debug.DebugFlags;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCodeSpec;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

import errors.AuthException;
import errors.AuthNetworkException;
import errors.AuthServerException;
import errors.ErrorResponseException;
import errors.RedirectException;
import errors.RedirectParseException;
import errors.RetryableAuthException;

import http.HttpConfig;

import auth.protocol.AccountInfo;
import auth.protocol.ParsedRedirect;
import auth.protocol.RedirectUtils;
import auth.protocol.TokenResponse;

import sdk.ErrorMapper;
import sdk.SdkInitializer;

import jalvenix.BrowserLaunchFuture;

import session.AccountSession;

import sso.AbstractSsoDelegate;
import sso.SsoCallbackWrapper;
import sso.SsoDelegateInfo;

import state.AccountState;

import app.util.Logger;
import app.util.SessionCookies;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token and cookie state is not held here; it is reached through getClient, getAccountStore and
 * the current-token accessors of the AbstractSsoDelegate base.
 */
public class WebViewAccountManager extends AbstractSsoDelegate {
    /**
     * Set once in the constructor and never null afterwards, because the constructor throws
     * otherwise; used for the interactive launch and for the intents placed in error bundles.
     */
    private final Class<? extends Activity> webViewActivityClass;

    public WebViewAccountManager(Context context, List<SsoDelegateInfo> ssoDelegateInfos, int appVersionCode, SsoCallbackWrapper ssoCallback) {
        super(context, ssoDelegateInfos, appVersionCode, ssoCallback);
        this.webViewActivityClass = getActivityMap().getDependentActivity(AuthRedirectActivity.class);
        // Failing at construction lets launchBrowser and createWebViewIntent use the activity
        // class later without a null check.
        if (this.webViewActivityClass == null) {
            throw new IllegalStateException("WebViewActivity is not found.");
        }
    }

    @Override
    public boolean login(final String str) {
        return super.login(str);
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(Activity activity, String accountName, String state, String clientId, String scope, String accessType, Bundle features, AccountManagerCallback<Bundle> callback, Handler handler) throws AccountException {
        // Arguments are forwarded by position: accountName becomes the accountId, state the
        // clientSecret, clientId the scope, scope the redirectUrl and accessType the value named
        // first. CREATE_ACCOUNT sets state "v3", uses the create-account URI and refuses to start
        // while a refresh token or SSO value exists. Passing true as appInitiate skips the stored
        // refresh token step.
        return startAccountOperation(AccountAction.CREATE_ACCOUNT, true, activity, accountName, state, clientId, scope, accessType, features, callback, handler);
    }

    @Override
    public AccountManagerFuture<Boolean> removeAccount(Activity activity, final String accountId, final String first, AccountManagerCallback<Boolean> callback, Handler handler) throws AccountException {
        // Runs on the caller's thread before any future is built, so an invalid delegate fails
        // here instead of through the callback.
        checkNotInvalid();
        // Captured by the anonymous future so that doInBackground and the local sign-out steps use
        // the same account name.
        final String accountName = getAccountName();
        final AuthRequestOption requestInfo = new AuthRequestOption();
        requestInfo.setCookies(AbstractSsoDelegate.getHeaders());
        return execute(new BrowserLaunchFuture<Boolean>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(AccountSession accountSession) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();
                // Disposed and Invalidated sessions are refused, but a SignedOut session may still
                // sign out again; both IDs must be non-empty.
                switch (accountSession.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(accountSession.getState().name());
                    default:
                        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(first)) {
                            throw new IllegalArgumentException();
                        }
                    return;
                }
            }

            @Override
            protected Boolean processResult(AccountSession accountSession, Boolean deleted) {
                // A true result drops the current token, the client's tokens and the session
                // cookies, then moves the session to SignedOut. A false result leaves all of them
                // in place.
                if (deleted.booleanValue()) {
                    WebViewAccountManager.this.setCurrentToken(null);
                    WebViewAccountManager.this.getClient().clear();
                    WebViewAccountManager.this.getAccountStore().refreshSessionCookies(accountName);
                    accountSession.setState(AccountState.SignedOut, null);
                }
                return deleted;
            }

            @Override
            protected Boolean processError(AccountSession accountSession, Exception ce) throws Exception {
                // With retry off, every error yields false. With retry on, a non-retryable error
                // propagates, and a retryable one yields false after local state is cleared
                // whenever AuthUrls.shouldSignOut says so.
                if (!shouldRetry()) {
                    return Boolean.valueOf(false);
                }
                if (!(ce instanceof RetryableAuthException)) {
                    throw ce;
                }
                if (AuthUrls.shouldSignOut(ce)) {
                    WebViewAccountManager.this.setCurrentToken(null);
                    WebViewAccountManager.this.getClient().clear();
                    WebViewAccountManager.this.getAccountStore().refreshSessionCookies(accountName);
                    accountSession.setState(AccountState.SignedOut, null);
                }
                return Boolean.valueOf(false);
            }

            @Override
            protected Boolean doInBackground(AccountSession accountSession) throws AuthNetworkException {
                // The value named first goes into the third position, the one fetchData fills with
                // redirectUrl; there is no client secret or scope.
                AccountInfo account = new AccountInfo(accountId, null, first, null);
                Uri signOutUri = AuthUrls.buildSignOutUri(accountName);
                // The account store's cookie for the sign-out URI is passed to AuthUrls.signOut as
                // its response argument.
                String response = WebViewAccountManager.this.getAccountStore().getCookieForUri(signOutUri);
                SSLSocketFactory socketFactory = WebViewAccountManager.getSocketFactory(accountName);
                if (AuthUrls.signOut(accountName, account, response, requestInfo, socketFactory)) {
                    return Boolean.valueOf(true);
                }
                return Boolean.valueOf(false);
            }
        });
    }

    @Override
    public String getAccountName() {
        return super.getAccountName();
    }

    @Override
    public AccountManagerFuture<Bundle> fetchData(final String accountId, String clientSecret, final String defaultScopes, String redirectUrl, final String first, Bundle features, AccountManagerCallback<Bundle> callback, Handler handler) throws AccountException {
        checkNotInvalid();
        final String accountName = getAccountName();
        // No activity is taken, so this path only uses a stored refresh token or the cookie's SSO
        // value and never opens the web view.
        final AccountInfo account = new AccountInfo(accountId, clientSecret, redirectUrl, defaultScopes);
        final AuthRequestOption requestInfo = new AuthRequestOption();
        requestInfo.setClientId(first);
        // The scope comes from getTokenFromBundle(features), and setFromBundle copies the
        // remaining options; validate then checks the access_type header that results.
        requestInfo.setScope(getTokenFromBundle(features));
        requestInfo.setFromBundle(features);
        requestInfo.setCookies(AbstractSsoDelegate.getHeaders());
        // Built before execute because the cookie lookup in doInBackground and the error intent in
        // processError both use this URI.
        final Uri authUri = AuthUrls.buildAuthorizeUri(accountName, "code", account, requestInfo);
        return execute(new BrowserLaunchFuture<Bundle>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(AccountSession accountSession) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();
                switch (accountSession.getState()) {
                    case Disposed:
                    case Invalidated:
                    // Unlike the other operations in this class, a SignedOut session is refused
                    // here as well. An access_type of "game" raises UnsupportedOperationException
                    // instead of IllegalArgumentException.
                    case SignedOut:
                        throw new IllegalStateException(accountSession.getState().name());
                    default:
                        if (!account.isValid()) {
                            throw new IllegalArgumentException();
                        } else if (TextUtils.isEmpty(first)) {
                            throw new IllegalArgumentException();
                        } else if (requestInfo.hasHeader("access_type", "game")) {
                            throw new UnsupportedOperationException();
                        } else {
                            return;
                        }
                }
            }

            @Override
            protected Bundle processResult(AccountSession accountSession, Bundle bundle) {
                return bundle;
            }

            @Override
            protected Bundle processError(AccountSession accountSession, Exception e) throws Exception {
                // The error becomes an ErrorMapper bundle; when the reason code's spec asks for an
                // intent, the bundle carries one that opens the web view on authUri.
                return WebViewAccountManager.this.buildErrorBundle(e, authUri);
            }

            @Override
            protected Bundle doInBackground(AccountSession accountSession) throws AuthException, AuthNetworkException {
                TokenResponse result;
                // The lookup uses the account name, the current token, accountId, the scopes and
                // first together; an empty result goes straight to the SSO path below.
                String refreshToken = WebViewAccountManager.this.getClient().findToken(accountName, WebViewAccountManager.this.getCurrentToken(), accountId, defaultScopes, first);
                SSLSocketFactory socketFactory = WebViewAccountManager.getSocketFactory(accountName);
                if (TextUtils.isEmpty(refreshToken)) {
                    result = null;
                } else {
                    try {
                        result = AuthUrls.requestTokenByRefreshToken(accountName, account, requestInfo, refreshToken, socketFactory);
                    } catch (AuthNetworkException e) {
                        // A network error whose reason code spec returns an intent in the
                        // authenticator counts as a refused refresh token, so the SSO path runs
                        // next; any other network error propagates.
                        if (WebViewAccountManager.isSignInRequiredError(e)) {
                            result = null;
                        } else {
                            throw e;
                        }
                    }
                }
                if (result == null) {
                    String webLoginUrlJson = WebViewAccountManager.this.getAccountStore().getCookieForUri(authUri);
                    String ssoToken = AuthUrls.getNpsso(webLoginUrlJson);
                    String pm = AuthUrls.getDars(webLoginUrlJson);
                    // If there is neither a token result nor an SSO value, no silent path is left,
                    // so this AuthException reaches processError and is mapped into an error
                    // bundle.
                    if (TextUtils.isEmpty(ssoToken)) {
                        throw new AuthException(-2146435071);
                    }
                    result = AuthUrls.requestTokenBySsoToken(accountName, account, requestInfo, ssoToken, pm, socketFactory);
                }
                try {
                    // The response is verified before anything is saved. A
                    // NoSuchAlgorithmException from verification is wrapped in an AuthException
                    // with its own code.
                    TokenRequestInfo info = AuthUrls.verifyToken(accountName, result);
                    // Saves the verified access token from info together with the response's
                    // refresh token, under the same key values the lookup above used.
                    WebViewAccountManager.this.getClient().saveSession(accountName, info.accessToken, accountId, defaultScopes, first, result.refreshToken);
                    return WebViewAccountManager.buildResultBundle(result, info);
                } catch (NoSuchAlgorithmException e2) {
                    throw new AuthException(-2146566143, e2);
                }
            }
        });
    }

    @Override
    public AccountManagerFuture<Boolean> confirmCredentials(final TokenType tokenType, final String accountId, final String defaultScopes, final String first, AccountManagerCallback<Boolean> callback, Handler handler) throws AccountException {
        checkNotInvalid();
        final String accountName = getAccountName();
        // This account is used only by the isValid check in validate; the "_" values fill its
        // client secret and redirect positions.
        final AccountInfo account = new AccountInfo(accountId, "_", "_", defaultScopes);
        return execute(new BrowserLaunchFuture<Boolean>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(AccountSession accountSession) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();
                switch (accountSession.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(accountSession.getState().name());
                    default:
                        if (!account.isValid()) {
                            throw new IllegalArgumentException();
                        } else if (TextUtils.isEmpty(first)) {
                            throw new IllegalArgumentException();
                        } else {
                            return;
                        }
                }
            }

            @Override
            protected Boolean processResult(AccountSession accountSession, Boolean confirmation) {
                return confirmation;
            }

            @Override
            protected Boolean processError(AccountSession accountSession, Exception e) throws Exception {
                // A retryable error, or any error when retry is off, resolves to false; other
                // errors propagate to the future.
                if (!shouldRetry()) {
                    return Boolean.valueOf(false);
                }
                if (e instanceof RetryableAuthException) {
                    return Boolean.valueOf(false);
                }
                throw e;
            }

            @Override
            protected Boolean doInBackground(AccountSession accountSession) throws AuthException {
                // Deletes first, then confirms. For REFRESH_TOKEN the client is cleared and the
                // lookup repeated, and true means it now finds nothing. For SSO_TOKEN the session
                // cookie is cleared, and true means getNpsso now returns null; the null-only test
                // means an empty value counts as still present. Other types return false, and a
                // surviving value raises AuthException.
                if (TokenType.REFRESH_TOKEN == tokenType) {
                    WebViewAccountManager.this.getClient().clear();
                    String refreshToken = WebViewAccountManager.this.getClient().findToken(accountName, WebViewAccountManager.this.getCurrentToken(), accountId, defaultScopes, first);
                    if (TextUtils.isEmpty(refreshToken)) {
                        Logger.errorWithFormat("WvDelg", "refreshToken is deleted.");
                        return Boolean.valueOf(true);
                    }
                    throw new AuthException(-2146435071);
                } else if (TokenType.SSO_TOKEN != tokenType) {
                    return Boolean.valueOf(false);
                } else {
                    Uri ssoUri = AuthUrls.toUri(accountName);
                    AuthUrls.clearSessionCookie(WebViewAccountManager.this.getAccountStore(), ssoUri);
                    if (AuthUrls.getNpsso(WebViewAccountManager.this.getAccountStore().getCookieForUri(ssoUri)) == null) {
                        Logger.errorWithFormat("WvDelg", "ssoToken is deleted.");
                        return Boolean.valueOf(true);
                    }
                    throw new AuthException(-2146435071);
                }
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> updateCredentials(Activity activity, String str, String str2, String str3, String str4, Bundle bundle, AccountManagerCallback<Bundle> callback, Handler handler, boolean appInitiate) {
        throw new UnsupportedOperationException("This API is no longer supported.");
    }

    @Override
    public AccountType getProviderType() {
        return AccountType.INAPP_WEBVIEW;
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthTokenInteractive(final boolean forceSignOut, Activity activity, final String first, final String second, AccountManagerCallback<Bundle> callback, Handler handler) throws AccountException {
        checkNotInvalid();
        final String accountName = getAccountName();
        // The future signs the account out: first becomes the accountId and second fills the
        // redirect position, and doInBackground passes the account to AuthUrls.signOut.
        final AccountInfo account = new AccountInfo(first, null, second, null);
        final AuthRequestOption requestInfo = new AuthRequestOption();
        requestInfo.setCookies(AbstractSsoDelegate.getHeaders());
        return execute(new BrowserLaunchFuture<Bundle>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(AccountSession accountSession) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();
                switch (accountSession.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(accountSession.getState().name());
                    default:
                        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second)) {
                            throw new IllegalArgumentException();
                        }
                        return;
                }
            }

            @Override
            protected Bundle processResult(AccountSession accountSession, Bundle bundle) {
                // When forceSignOut is set, local state is cleared and the session moves to
                // SignedOut even if the server sign-out returned false.
                if (bundle.getBoolean("booleanResult") || forceSignOut) {
                    WebViewAccountManager.this.setCurrentToken(null);
                    WebViewAccountManager.this.getClient().clear();
                    WebViewAccountManager.this.getAccountStore().refreshSessionCookies(accountName);
                    accountSession.setState(AccountState.SignedOut, null);
                }
                return bundle;
            }

            @Override
            protected Bundle processError(AccountSession accountSession, Exception e) throws Exception {
                // Local state is cleared when AuthUrls.shouldSignOut(e) or forceSignOut holds,
                // whichever way the error is later mapped.
                if (AuthUrls.shouldSignOut(e) || forceSignOut) {
                    WebViewAccountManager.this.setCurrentToken(null);
                    WebViewAccountManager.this.getClient().clear();
                    WebViewAccountManager.this.getAccountStore().refreshSessionCookies(accountName);
                    accountSession.setState(AccountState.SignedOut, null);
                }
                // Any error intent points at the three-argument sign-out URI built from account
                // and requestInfo, not at an authorize URI.
                Uri authUri = AuthUrls.buildSignOutUri(accountName, account, requestInfo);
                return WebViewAccountManager.this.buildErrorBundle(e, authUri);
            }

            @Override
            protected Bundle doInBackground(AccountSession accountSession) throws AuthNetworkException {
                Bundle result = new Bundle();
                Uri signOutUri = AuthUrls.buildSignOutUri(accountName);
                String response = WebViewAccountManager.this.getAccountStore().getCookieForUri(signOutUri);
                SSLSocketFactory socketFactory = WebViewAccountManager.getSocketFactory(accountName);
                // The bundle carries only booleanResult, which processResult reads to decide on
                // local sign-out.
                if (AuthUrls.signOut(accountName, account, response, requestInfo, socketFactory)) {
                    result.putBoolean("booleanResult", true);
                } else {
                    result.putBoolean("booleanResult", false);
                }
                return result;
            }
        });
    }

    @Override
    public AccountManagerFuture<JSONObject> getUserProfile(final TokenType tokenType, final String accountId, final String defaultScopes, final String first, AccountManagerCallback<JSONObject> callback, Handler handler) throws AccountException {
        checkNotInvalid();
        final String accountName = getAccountName();
        final AccountInfo account = new AccountInfo(accountId, "_", "_", defaultScopes);
        return execute(new BrowserLaunchFuture<JSONObject>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(AccountSession accountSession) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();
                switch (accountSession.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(accountSession.getState().name());
                    default:
                        if (!account.isValid()) {
                            throw new IllegalArgumentException();
                        } else if (TextUtils.isEmpty(first)) {
                            throw new IllegalArgumentException();
                        } else {
                            return;
                        }
                }
            }

            @Override
            protected JSONObject processResult(AccountSession accountSession, JSONObject object) {
                return object;
            }

            @Override
            protected JSONObject processError(AccountSession accountSession, Exception e) throws Exception {
                // With retry off, or for a retryable error, the profile resolves to null; other
                // errors propagate.
                if (!shouldRetry()) {
                    return null;
                }
                if (e instanceof RetryableAuthException) {
                    return null;
                }
                throw e;
            }

            @Override
            protected JSONObject doInBackground(AccountSession accountSession) throws AuthException, JSONException {
                // REFRESH_TOKEN returns the stored token wrapped by SessionCookies.authResponse,
                // and SSO_TOKEN returns the cookie's getNpsso and getDars values wrapped by
                // SessionCookies.loginResponse. Other types return null. A missing token raises
                // AuthException, which processError then handles. The refresh check rejects empty
                // strings, but the SSO check rejects only null.
                if (TokenType.REFRESH_TOKEN == tokenType) {
                    String refreshToken = WebViewAccountManager.this.getClient().findToken(accountName, WebViewAccountManager.this.getCurrentToken(), accountId, defaultScopes, first);
                    if (!TextUtils.isEmpty(refreshToken)) {
                        Logger.errorWithFormat("WvDelg", "refreshToken is exist.");
                        return SessionCookies.authResponse(refreshToken);
                    }
                    throw new AuthException(-2146435071);
                } else if (TokenType.SSO_TOKEN != tokenType) {
                    return null;
                } else {
                    Uri ssoUri = AuthUrls.toUri(accountName);
                    String webLoginUrlJson = WebViewAccountManager.this.getAccountStore().getCookieForUri(ssoUri);
                    String ssoToken = AuthUrls.getNpsso(webLoginUrlJson);
                    String pm = AuthUrls.getDars(webLoginUrlJson);
                    if (ssoToken == null) {
                        Logger.errorWithFormat("WvDelg", "ssoToken is not exist.");
                        throw new AuthException(-2146435071);
                    }
                    Logger.errorWithFormat("WvDelg", "ssoToken is exist.");
                    return SessionCookies.loginResponse(ssoToken, pm);
                }
            }
        });
    }

    @Override
    public AccountManagerFuture<Boolean> hasFeatures(final TokenType tokenType, final String accountId, final String defaultScopes, final String first, AccountManagerCallback<Boolean> callback, Handler handler) throws AccountException {
        checkNotInvalid();
        final String accountName = getAccountName();
        final AccountInfo account = new AccountInfo(accountId, "_", "_", defaultScopes);
        return execute(new BrowserLaunchFuture<Boolean>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(AccountSession accountSession) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();
                switch (accountSession.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(accountSession.getState().name());
                    default:
                        if (!account.isValid()) {
                            throw new IllegalArgumentException();
                        } else if (TextUtils.isEmpty(first)) {
                            throw new IllegalArgumentException();
                        } else {
                            return;
                        }
                }
            }

            @Override
            protected Boolean processResult(AccountSession accountSession, Boolean bool) {
                return bool;
            }

            @Override
            protected Boolean processError(AccountSession accountSession, Exception e) throws Exception {
                if (!shouldRetry()) {
                    return Boolean.valueOf(false);
                }
                if (e instanceof RetryableAuthException) {
                    return Boolean.valueOf(false);
                }
                throw e;
            }

            @Override
            protected Boolean doInBackground(AccountSession accountSession) throws AuthException {
                // Reports presence without returning the token: true when it is found,
                // AuthException when it is not, and false for any other token type.
                if (TokenType.REFRESH_TOKEN == tokenType) {
                    String refreshToken = WebViewAccountManager.this.getClient().findToken(accountName, WebViewAccountManager.this.getCurrentToken(), accountId, defaultScopes, first);
                    if (!TextUtils.isEmpty(refreshToken)) {
                        Logger.errorWithFormat("WvDelg", "refreshToken is exist.");
                        return Boolean.valueOf(true);
                    }
                    throw new AuthException(-2146435071);
                } else if (TokenType.SSO_TOKEN != tokenType) {
                    return Boolean.valueOf(false);
                } else {
                    Uri ssoUri = AuthUrls.toUri(accountName);
                    String ssoToken = AuthUrls.getNpsso(WebViewAccountManager.this.getAccountStore().getCookieForUri(ssoUri));
                    if (ssoToken == null) {
                        throw new AuthException(-2146435071);
                    }
                    Logger.errorWithFormat("WvDelg", "ssoToken is exist.");
                    return Boolean.valueOf(true);
                }
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthTokenByFeatures(final boolean appInitiated, Activity activity, final String accountId, final String clientSecret, final String defaultScopes, final String redirectUrl, final String first, Bundle features, AccountManagerCallback<Bundle> callback, Handler handler) throws AccountException {
        // Runs the shared sign-in flow with SIGN_IN. When appInitiated is true, the stored refresh
        // token is skipped and the SSO value and then the web view are tried.
        return startAccountOperation(AccountAction.SIGN_IN, appInitiated, activity, accountId, clientSecret, defaultScopes, redirectUrl, first, features, callback, handler);
    }

    @Override
    public boolean setLoggingEnabled(boolean DebugUser, boolean on) {
        return super.setLoggingEnabled(DebugUser, on);
    }

    @Override
    public AccountManagerFuture<Bundle> migrate(String str, AccountManagerCallback<Bundle> callback, Handler handler) {
        throw new UnsupportedOperationException("This API is no longer supported.");
    }

    @Override
    public AccountManagerFuture<Bundle> fetchUserInfo(AccountManagerCallback<Bundle> callback, Handler handler) {
        throw new UnsupportedOperationException("This API is no longer supported.");
    }

    /**
     * Builds the request the same way fetchData does inline; only CREATE_ACCOUNT also sets the
     * state to "v3".
     */
    private AuthRequestOption createRequestParams(AccountAction accountAction, String first, Bundle features) {
        AuthRequestOption requestInfo = new AuthRequestOption();
        requestInfo.setClientId(first);
        requestInfo.setScope(getTokenFromBundle(features));
        requestInfo.setFromBundle(features);
        requestInfo.setCookies(AbstractSsoDelegate.getHeaders());
        if (accountAction == AccountAction.CREATE_ACCOUNT) {
            requestInfo.setState("v3");
        }
        return requestInfo;
    }

    /**
     * The shared engine for addAccount and getAuthTokenByFeatures. The action chooses the URI
     * builder and the request state, and the values read before execute feed both validate and
     * doInBackground.
     */
    private AccountManagerFuture<Bundle> startAccountOperation(final AccountAction accountAction, final boolean appInitiate, final Activity activity, final String accountId, final String clientSecret, final String scope, final String redirectUrl, final String first, final Bundle features, final AccountManagerCallback<Bundle> callback, Handler handler) throws AccountException {
        checkNotInvalid();
        final String accountName = getAccountName();
        final AccountInfo account = new AccountInfo(accountId, clientSecret, redirectUrl, scope);
        final AuthRequestOption requestInfo = createRequestParams(accountAction, first, features);
        final Uri authUri;
        if (accountAction == AccountAction.CREATE_ACCOUNT) {
            authUri = AuthUrls.buildCreateAccountUri(accountName, "code", account, requestInfo);
        } else {
            authUri = AuthUrls.buildAuthorizeUri(accountName, "code", account, requestInfo);
        }
        // Unlike the other operations, this reads the stored token with getClient().getStoredToken
        // rather than getCurrentToken.
        String currentToken = getClient().getStoredToken(accountName);
        final String refreshToken = getClient().findToken(accountName, currentToken, accountId, scope, first);
        // The refresh token and SSO value are read on the caller's thread, so validate and
        // doInBackground see the same values.
        final String webLoginUrlJson = getAccountStore().getCookieForUri(authUri);
        final String ssoToken = AuthUrls.getNpsso(webLoginUrlJson);
        return execute(new BrowserLaunchFuture<Bundle>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(AccountSession accountSession) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();
                // Create-account will not start while this account has a refresh token or SSO
                // value; the caller must sign out first. This check runs before the session state
                // check.
                if (accountAction == AccountAction.CREATE_ACCOUNT && (!TextUtils.isEmpty(refreshToken) || !TextUtils.isEmpty(ssoToken))) {
                    throw new IllegalStateException("Already signIn this account. Please signOut for createAccont. reasonCode:-2131755003");
                }
                switch (accountSession.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(accountSession.getState().name());
                    default:
                        if (!account.isValid()) {
                            throw new IllegalArgumentException();
                        } else if (TextUtils.isEmpty(first)) {
                            throw new IllegalArgumentException();
                        } else {
                            if (requestInfo.hasHeader("access_type", "game")) {
                                throw new UnsupportedOperationException();
                            }
                            return;
                        }
                }
            }

            @Override
            protected Bundle processResult(AccountSession accountSession, Bundle bundle) {
                // Only a bundle with booleanResult moves the session to SignedIn. Every bundle
                // doInBackground returns comes from buildResultBundle, which always sets it to
                // true.
                if (bundle.getBoolean("booleanResult")) {
                    accountSession.setState(AccountState.SignedIn, null);
                }
                return bundle;
            }

            @Override
            protected Bundle processError(AccountSession accountSession, Exception e) throws Exception {
                return WebViewAccountManager.this.buildErrorBundle(e, authUri);
            }

            @Override
            protected Bundle doInBackground(AccountSession session) throws AuthServerException, AuthException, AuthNetworkException, OperationCanceledException {
                // The getDars value is sent only when DebugFlags.isFeatureAvailable() is true;
                // otherwise the SSO request receives null.
                String pm = DebugFlags.isFeatureAvailable() ? AuthUrls.getDars(webLoginUrlJson) : null;
                TokenResponse result = null;
                SSLSocketFactory factory = WebViewAccountManager.getSocketFactory(accountName);
                // Try the stored refresh token, then the SSO cookie, then the interactive web view.
                if (!appInitiate && !TextUtils.isEmpty(refreshToken)) {
                    // Network errors that isSignInRequiredError accepts leave result null so that
                    // the next step runs; any other network error propagates.
                    try {
                        result = AuthUrls.requestTokenByRefreshToken(accountName, account, requestInfo, refreshToken, factory);
                    } catch (AuthNetworkException e) {
                        if (!WebViewAccountManager.isSignInRequiredError(e)) {
                            throw e;
                        }
                    }
                }
                // Runs only when the refresh step produced nothing, and applies the same error
                // rule.
                if (result == null && !TextUtils.isEmpty(ssoToken)) {
                    try {
                        result = AuthUrls.requestTokenBySsoToken(accountName, account, requestInfo, ssoToken, pm, factory);
                    } catch (AuthNetworkException e2) {
                        if (!WebViewAccountManager.isSignInRequiredError(e2)) {
                            throw e2;
                        }
                    }
                }
                if (result == null) {
                    // The interactive step needs an activity to launch from; without one the flow
                    // fails with an AuthException instead of showing the web view.
                    if (activity == null) {
                        throw new AuthException(-2131755004);
                    }
                    // launchBrowser opens the web view activity on authUri and returns a redirect
                    // bundle. extractAuthCode takes the code from it, and that code is exchanged
                    // for tokens on the next line.
                    String authCode = WebViewAccountManager.extractAuthCode(launchBrowser(activity, WebViewAccountManager.this.getWebViewActivity(), authUri, account.getRedirectUri(), requestInfo), requestInfo);
                    result = AuthUrls.requestTokenByAuthCode(accountName, account, requestInfo, authCode, factory);
                }
                try {
                    TokenRequestInfo info = AuthUrls.verifyToken(accountName, result);
                    // Unlike fetchData, this saves through the base's storeSession, whose argument
                    // order puts the access token before the account name.
                    WebViewAccountManager.this.storeSession(info.accessToken, accountName, accountId, scope, first, result.refreshToken);
                    return WebViewAccountManager.buildResultBundle(result, info);
                } catch (NoSuchAlgorithmException e3) {
                    throw new AuthException(-2146566143, e3);
                }
            }
        });
    }

    /**
     * An explicit intent for the web view activity with the URI as data; buildErrorBundle attaches
     * it to error bundles.
     */
    private static Intent createWebViewIntent(Context context, Class<? extends Activity> webViewClass, Uri uri) {
        Intent intent = new Intent(context, webViewClass);
        intent.setData(uri);
        return intent;
    }

    /**
     * Maps the exception with ErrorMapper, reads the reason code under key "9qz" and asks its spec
     * whether it returns an intent in the authenticator. Any exception during that lookup yields
     * false, so callers then rethrow the original error.
     */
    private static boolean isSignInRequiredError(AuthNetworkException e) {
        try {
            return CommonReasonCodeSpec.lookupReasonCodeSpec(ErrorMapper.mapError(e).getInt("9qz")).isReturnIntentInAuthenticator();
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Unlike isSignInRequiredError, a failure while mapping or looking up the spec propagates from
     * here, out of processError and into the future.
     */
    private Bundle buildErrorBundle(Exception e, Uri authUri) throws Exception {
        Bundle bundle = ErrorMapper.mapError(e);
        // Only errors whose spec returns an intent get the "intent" entry, so the caller can
        // reopen the web view at authUri.
        if (CommonReasonCodeSpec.lookupReasonCodeSpec(bundle.getInt("9qz")).isReturnIntentInAuthenticator()) {
            bundle.putParcelable("intent", createWebViewIntent(getContext(), getWebViewActivity(), authUri));
        }
        return bundle;
    }

    private Class<? extends Activity> getWebViewActivity() {
        return this.webViewActivityClass;
    }

    /**
     * Packs the keys that callers read: booleanResult true, authAccount from info.refreshToken, a
     * fixed accountType, authtoken, SRQ expiry and dfg scope from the response, V4e only when an
     * id token is present, and pl1 from info.accessToken.
     */
    private static Bundle buildResultBundle(TokenResponse credentials, TokenRequestInfo info) {
        Bundle result = new Bundle();
        result.putBoolean("booleanResult", true);
        result.putString("authAccount", info.refreshToken);
        result.putString("accountType", "com.draratro.snei.np.android.account");
        result.putString("authtoken", credentials.accessToken);
        result.putLong("SRQ", credentials.expiresAt);
        result.putString("dfg", credentials.scope);
        if (!TextUtils.isEmpty(credentials.idToken)) {
            result.putString("V4e", credentials.idToken);
        }
        result.putString("pl1", info.accessToken);
        return result;
    }

    private static SSLSocketFactory getSocketFactory(String accountName) {
        // The factory is chosen by the host of AuthUrls.toUri(accountName), so every call for one
        // account name asks HttpConfig for the same host.
        return HttpConfig.getInstance().getSocketFactory(AuthUrls.toUri(accountName).getHost());
    }

    // Reads the redirect delivered by the web view and returns its authorization code.
    protected static String extractAuthCode(Bundle result, AuthRequestOption options) throws AuthServerException, RedirectException, ErrorResponseException, OperationCanceledException {
        try {
            // A null bundle is reported as OperationCanceledException, the same outcome as a user
            // cancel.
            if (result == null) {
                throw new OperationCanceledException();
            }
            // Reads the redirect URI under key "MPc" and parses it; extractState then reads its
            // state using status 302.
            ParsedRedirect redirect = RedirectUtils.parse(Uri.parse(result.getString("MPc")));
            String log = RedirectUtils.extractState(redirect, 302);
            // Passes when the request had no state yet, and the redirect's state is then adopted,
            // or when both states match. For example, request "abc" with redirect "abc" passes,
            // while "abd" raises RedirectException(302, 1).
            if (TextUtils.isEmpty(options.getRequestState()) || options.getRequestState().equals(log)) {
                options.setRequestState(log);
                try {
                    String authCode = redirect.getCode();
                    // An empty code and a RedirectParseException both become
                    // RedirectException(302, 1), the latter keeping its cause.
                    if (!TextUtils.isEmpty(authCode)) {
                        return authCode;
                    }
                    throw new RedirectException(302, 1);
                } catch (RedirectParseException e) {
                    throw new RedirectException(302, 1, e);
                }
            } else {
                throw new RedirectException(302, 1);
            }
        } catch (ErrorResponseException e2) {
            // Each error kind builds a reason code from its own base and its error code. A user
            // cancel becomes OperationCanceledException; anything else is rethrown unchanged.
            if (CommonReasonCode.isUserCancel(CommonReasonCode.makeReasonCode(-2147287040, e2.getErrorCode()))) {
                throw new OperationCanceledException();
            }
            throw e2;
        } catch (AuthServerException e3) {
            if (CommonReasonCode.isUserCancel(CommonReasonCode.makeReasonCode(-2146238464, e3.getErrorCode()))) {
                throw new OperationCanceledException();
            }
            throw e3;
        }
    }
}
