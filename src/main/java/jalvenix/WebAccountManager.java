/*
 * Implements the SSO delegate for the web-browser account type. Most operations check the
 * delegate, read the account name as userId, and build their account info, request options and
 * URIs on the calling thread. They then hand execute an anonymous BrowserLaunchFuture whose
 * validate, doInBackground, processResult and processError hooks check session state and
 * arguments, do the token or browser work, update the session and shape failures. addAccount and
 * getAuthTokenByFeatures share startSignIn, which tries a stored refresh token before opening the
 * browser and exchanging the returned code. Sign-out paths clear the current token and the client
 * store and set the session SignedOut; failures become ErrorMapper bundles.
 */
package jalvenix;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCodeSpec;
import errors.AuthException;
import errors.AuthNetworkException;
import errors.AuthServerException;
import errors.ErrorResponseException;
import errors.RedirectException;
import errors.RedirectParseException;
import errors.RetryableAuthException;
import auth.oauth.AuthRequestOption;
import auth.oauth.AuthUrls;
import auth.oauth.TokenRequestInfo;
import auth.protocol.AccountInfo;
import auth.protocol.ParsedRedirect;
import auth.protocol.RedirectUtils;
import auth.protocol.TokenResponse;
import session.AccountSession;
import state.AccountState;
import auth.ui.AccountAction;
import auth.ui.AccountException;
import auth.ui.AccountType;
import auth.ui.BrowserActivity;
import auth.ui.TokenType;
import app.util.Logger;
import app.util.SessionCookies;
import http.HttpConfig;
import sdk.SdkInitializer;
import sdk.ErrorMapper;
import sso.AbstractSsoDelegate;
import sso.SsoCallbackWrapper;
import sso.SsoDelegateInfo;

import android.accounts.AccountManager;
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

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAccountManager extends AbstractSsoDelegate {
    /**
     * Field initializers run after the super constructor returns, so the activity map is queried
     * once the base delegate is built; a null lookup makes the constructor throw before the
     * delegate can be used.
     */
    private final Class<? extends Activity> browserActivityClass = getActivityMap().getDependentActivity(BrowserActivity.class);

    public WebAccountManager(Context context, List<SsoDelegateInfo> delegates, int options, SsoCallbackWrapper wrapper) {
        super(context, delegates, options, wrapper);
        if (browserActivityClass == null) {
            throw new IllegalStateException("BrowserActivity is not found.");
        }
    }

    /**
     * The clientId parameter is stored as the request's client id while the scope comes from the
     * bundle through getTokenFromBundle; startSignIn passes its scope argument in this slot.
     * Cookies come from getHeaders, and the rest of the bundle is applied through setFromBundle.
     */
    private AuthRequestOption buildParams(final AccountAction action, final String clientId, final Bundle bundle) {
        final AuthRequestOption params = new AuthRequestOption();
        params.setClientId(clientId);
        params.setScope(getTokenFromBundle(bundle));
        params.setFromBundle(bundle);
        params.setCookies(getHeaders());
        // Only CREATE_ACCOUNT sets a state value; every other action leaves the default.
        switch (action) {
            case CREATE_ACCOUNT:
                params.setState("v3");
                break;
        }
        return params;
    }

    /**
     * Everything outside the future, including the URI and the stored refresh token, is computed
     * once here on the calling thread and captured by the anonymous task, so the task does not see
     * later changes to the token store. forceReAuth skips the refresh-token attempt and goes
     * straight to the browser.
     */
    private AccountManagerFuture<Bundle> startSignIn(final AccountAction action, final boolean forceReAuth, final Activity activity, final String appContentId, final String clientId, final String clientSecret, final String redirectUrl, final String scope, final Bundle options, final AccountManagerCallback<Bundle> callback, final Handler handler) throws AccountException {
        checkNotInvalid();
        final String userId = getAccountName();
        final AccountInfo account = new AccountInfo(appContentId, clientId, redirectUrl, clientSecret);

        final AuthRequestOption params = buildParams(action, scope, options);
        final Uri authUri;
        // CREATE_ACCOUNT gets the create-account URI and every other action gets the authorize
        // URI; both ask for response type code.
        switch (action) {
            case CREATE_ACCOUNT:
                authUri = AuthUrls.buildCreateAccountUri(userId, "code", account, params);
                break;
            default:
                authUri = AuthUrls.buildAuthorizeUri(userId, "code", account, params);
                break;
        }

        // The value stored for userId is fed to findToken as its second argument. An empty
        // refreshToken both allows CREATE_ACCOUNT to pass validate and sends sign-in to the
        // browser.
        final String cookies = getClient().getStoredToken(userId);
        final String refreshToken = getClient().findToken(userId, cookies, appContentId, clientSecret, scope);
        return execute(new BrowserLaunchFuture<Bundle>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(final AccountSession session) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();

                // Creating an account is refused while a refresh token exists; this is an
                // IllegalStateException, not an AuthException.
                if (action == AccountAction.CREATE_ACCOUNT && !TextUtils.isEmpty(refreshToken)) {
                    throw new IllegalStateException("Already signIn this account. Please signOut for createAccont. reasonCode:-2131755003");
                }

                // The switch has no default, so only Disposed and Invalidated are rejected and
                // every other state proceeds.
                switch (session.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(session.getState().name());
                }

                if (!account.isValid() || TextUtils.isEmpty(scope)) {
                    throw new IllegalArgumentException();
                }
                if (params.hasHeader("access_type", "game")) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            protected Bundle processResult(final AccountSession session, final Bundle bundle) {
                // createResultBundle always stores true under KEY_BOOLEAN_RESULT, so any bundle
                // produced by doInBackground moves the session to SignedIn.
                if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    session.setState(AccountState.SignedIn, null);
                }
                return bundle;
            }

            @Override
            protected Bundle doInBackground(final AccountSession session) throws AuthServerException, AuthException, AuthNetworkException, OperationCanceledException {
                TokenResponse response = null;
                // Try the stored refresh token first unless a new sign-in is forced.
                if (!forceReAuth) {
                    SSLSocketFactory factory = getSocketFactory(userId);
                    // With no stored refresh token the response stays null and the browser path
                    // below runs.
                    if (!TextUtils.isEmpty(refreshToken)) {
                        try {
                            response = AuthUrls.requestTokenByRefreshToken(userId, account, params, refreshToken, factory);
                        } catch (AuthNetworkException e) {
                            // A network failure is swallowed only when isRecoverable accepts it,
                            // leaving response null so the browser flow runs; other network
                            // failures propagate out of the task.
                            if (!isRecoverable(e)) {
                                throw e;
                            }
                        }
                    }
                }

                if (response == null) {
                    // The browser path needs an activity. addAccount always reaches this check
                    // because forceReAuth is true, so a null activity there ends in this
                    // AuthException.
                    if (activity == null) {
                        throw new AuthException(-2131755004);
                    }
                    Bundle data = launchBrowser(activity, getBrowserActivityClass(), authUri, params);
                    // parseAuthCode records the redirect URI taken from the browser result on
                    // params, so the params handed to the code exchange below carry that value.
                    String authCode = parseAuthCode(data, params);
                    SSLSocketFactory factory = getSocketFactory(userId);
                    response = AuthUrls.requestTokenByAuthCode(userId, account, params, authCode, factory);
                }

                final TokenRequestInfo result;
                try {
                    result = AuthUrls.verifyToken(userId, response);
                } catch (NoSuchAlgorithmException e) {
                    // A NoSuchAlgorithmException during verification is wrapped in an
                    // AuthException with a fixed code.
                    throw new AuthException(-2146566143, e);
                }
                // The stored session uses the access token from verifyToken; the result bundle
                // carries both that value and response.accessToken.
                storeSession(result.accessToken, userId, appContentId, clientSecret, scope, response.refreshToken);
                // The refresh token stored above is response.refreshToken, while the returned
                // bundle's account name is result.refreshToken from verifyToken.
                return createResultBundle(response, result);
            }

            @Override
            protected Bundle processError(final AccountSession session, final Exception ex) throws Exception {
                // Errors become a mapped bundle that may carry a view intent for the same authUri.
                return createErrorBundle(session, ex, authUri);
            }
        });
    }

    /**
     * Plain ACTION_VIEW intent for a URI, placed under KEY_INTENT in error bundles.
     */
    private static Intent createViewIntent(final Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

    /**
     * KEY_BOOLEAN_RESULT is always true, KEY_ACCOUNT_NAME holds result.refreshToken and
     * KEY_AUTHTOKEN holds response.accessToken, with expiry and token type beside them. The id
     * token entry V4e is added only when non-empty, so readers must allow it to be absent; pl1
     * holds result.accessToken.
     */
    private Bundle createResultBundle(final TokenResponse response, final TokenRequestInfo result) {
        final Bundle result_bundle = new Bundle();
        result_bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        result_bundle.putString(AccountManager.KEY_ACCOUNT_NAME, result.refreshToken);
        result_bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");
        result_bundle.putString(AccountManager.KEY_AUTHTOKEN, response.accessToken);
        result_bundle.putLong("SRQ", response.expiresAt);
        result_bundle.putString("dfg", response.tokenType);
        if (!TextUtils.isEmpty(response.idToken)) {
            result_bundle.putString("V4e", response.idToken);
        }
        result_bundle.putString("pl1", result.accessToken);
        return result_bundle;
    }

    /**
     * Reads the redirect URI stored under MPc in the browser result and returns its authorization
     * code. A null bundle is reported as cancellation. A redirect URI that differs from one
     * already set, an empty code, or a code that cannot be parsed becomes RedirectException(302,
     * 1).
     */
    protected static String parseAuthCode(final Bundle data, final AuthRequestOption params) throws AuthServerException, RedirectException, ErrorResponseException, OperationCanceledException {
        try {
            if (data == null) {
                throw new OperationCanceledException();
            }

            final ParsedRedirect parsedRedirect = RedirectUtils.parse(Uri.parse(data.getString("MPc")));

            final String microservice = RedirectUtils.getRedirectUri(parsedRedirect, 302);
            if (!TextUtils.isEmpty(params.getRedirectUri()) && !params.getRedirectUri().equals(microservice)) {
                throw new RedirectException(302, 1);
            }
            params.setRedirectUri(microservice);

            try {
                final String authToken = parsedRedirect.getCode();
                if (TextUtils.isEmpty(authToken)) {
                    throw new RedirectException(302, 1);
                }
                return authToken;
            } catch (final RedirectParseException e) {
                throw new RedirectException(302, 1, e);
            }
        } catch (final ErrorResponseException e) {
            // The exception's error code is combined with a fixed base into a reason code; if
            // CommonReasonCode classes it as a user cancel, the caller sees
            // OperationCanceledException instead of the error. The AuthServerException branch
            // below does the same with a different base.
            if (CommonReasonCode.isUserCancel(CommonReasonCode.makeReasonCode(-2147287040, e.getErrorCode()))) {
                throw new OperationCanceledException();
            }
            throw e;
        } catch (final AuthServerException e) {
            if (CommonReasonCode.isUserCancel(CommonReasonCode.makeReasonCode(-2146238464, e.getErrorCode()))) {
                throw new OperationCanceledException();
            }
            throw e;
        }
    }

    /**
     * The error code is read from the mapped bundle. Bundle.getInt returns 0 when the key is
     * absent, and that 0 then goes through lookupReasonCodeSpec.
     */
    private static Bundle createErrorBundle(final AccountSession session, final Exception ex, final Uri uri) throws Exception {
        final Bundle lastError = ErrorMapper.mapError(ex);
        // Only reason codes whose spec returns true get KEY_INTENT, a view intent for the URI the
        // operation used; the bundle is returned either way.
        if (CommonReasonCodeSpec.lookupReasonCodeSpec(lastError.getInt("9qz")).isReturnIntentInAuthenticator()) {
            lastError.putParcelable(AccountManager.KEY_INTENT, createViewIntent(uri));
        }
        return lastError;
    }

    /**
     * Throws if the redirect in the browser result carries an error and returns normally
     * otherwise; a null bundle counts as cancellation. An error with a code becomes
     * ErrorResponseException, an invalid-grant error a RedirectException with 5, and any other
     * error one with 4, all with status 302.
     */
    protected static void checkRedirectError(final Bundle data) throws RedirectException, ErrorResponseException, OperationCanceledException {
        if (data == null) {
            throw new OperationCanceledException();
        }
        ParsedRedirect parsedRedirect = RedirectUtils.parse(Uri.parse(data.getString("MPc")));
        if (parsedRedirect.hasError()) {
            try {
                if (parsedRedirect.hasErrorCode()) {
                    throw new ErrorResponseException(302, parsedRedirect.getErrorCode(), parsedRedirect.getError(), parsedRedirect.getErrorDescription(null), "");
                } else if (AuthUrls.isInvalidGrant(parsedRedirect.getError())) {
                    throw new RedirectException(302, parsedRedirect.getError(), parsedRedirect.getErrorDescription(null), 5, "");
                } else {
                    throw new RedirectException(302, parsedRedirect.getError(), parsedRedirect.getErrorDescription(null), 4, "");
                }
            } catch (RedirectParseException e) {
                // A RedirectParseException while reading the error fields is reported as
                // RedirectException 4 without the error text.
                throw new RedirectException(302, 4, "");
            }
        }
    }

    /**
     * Maps the network error to a bundle and reports the same spec flag that createErrorBundle
     * uses to attach an intent. A missing 9qz entry is read as 0, and any exception while mapping
     * gives false, so startSignIn rethrows the original error.
     */
    private static boolean isRecoverable(final AuthNetworkException e) {
        try {
            final Bundle bundle = ErrorMapper.mapError(e);
            final CommonReasonCodeSpec errorCode = CommonReasonCodeSpec.lookupReasonCodeSpec(bundle.getInt("9qz"));
            return errorCode.isReturnIntentInAuthenticator();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Picks the socket factory by the host of the URI that AuthUrls derives from userId.
     */
    private static SSLSocketFactory getSocketFactory(final String userId) {
        return HttpConfig.getInstance().getSocketFactory(AuthUrls.toUri(userId).getHost());
    }

    private Class<? extends Activity> getBrowserActivityClass() {
        return browserActivityClass;
    }

    @Override
    public boolean login(final String accountName) {
        return super.login(accountName);
    }

    /**
     * Runs startSignIn as CREATE_ACCOUNT with forceReAuth true. No stored token is tried, an
     * activity is required, and validate rejects the call when a refresh token already exists.
     */
    @Override
    public AccountManagerFuture<Bundle> addAccount(final Activity activity, final String appContentId, final String clientId, final String clientSecret, final String redirectUrl, final String scope, final Bundle options, final AccountManagerCallback<Bundle> callback, final Handler handler) throws AccountException {
        return startSignIn(AccountAction.CREATE_ACCOUNT, true, activity, appContentId, clientId, clientSecret, redirectUrl, scope, options, callback, handler);
    }

    /**
     * Signs out through the browser only when a current token exists; without one, doInBackground
     * returns false and processResult leaves the state alone. A true result clears the current
     * token and client store and marks the session SignedOut.
     */
    @Override
    public AccountManagerFuture<Boolean> removeAccount(final Activity activity, final String clientId, final String redirectUrl, final AccountManagerCallback<Boolean> callback, final Handler handler) throws AccountException {
        checkNotInvalid();
        final String userId = getAccountName();

        return execute(new BrowserLaunchFuture<Boolean>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(final AccountSession session) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();

                switch (session.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(session.getState().name());
                }

                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUrl)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean processResult(final AccountSession session, final Boolean bool) {
                if (bool) {
                    setCurrentToken(null);
                    getClient().clear();
                    session.setState(AccountState.SignedOut, null);
                }
                return bool;
            }

            @Override
            protected Boolean processError(final AccountSession session, final Exception ex) throws Exception {
                // While offline, every error, retryable or not, is swallowed as false without
                // touching state. Online, non-retryable errors are rethrown and retryable ones
                // return false, after clearing the session when AuthUrls.shouldSignOut says so.
                if (!shouldRetry()) {
                    return false;
                }
                if (!(ex instanceof RetryableAuthException)) {
                    throw ex;
                }
                if (AuthUrls.shouldSignOut(ex)) {
                    setCurrentToken(null);
                    getClient().clear();
                    session.setState(AccountState.SignedOut, null);
                }
                return false;
            }

            @Override
            protected Boolean doInBackground(final AccountSession session) throws AuthException, RedirectException, ErrorResponseException, OperationCanceledException {
                if (!TextUtils.isEmpty(getCurrentToken())) {
                    if (activity == null) {
                        throw new AuthException(-2131755004);
                    }

                    // clientId goes in the first slot, which startSignIn fills with appContentId;
                    // the second and fourth fields are null.
                    AccountInfo account = new AccountInfo(clientId, null, redirectUrl, null);
                    AuthRequestOption params = new AuthRequestOption();
                    params.setCookies(getHeaders());
                    Uri uri = AuthUrls.buildSignOutUri(userId, account, params);

                    Bundle data = launchBrowser(activity, getBrowserActivityClass(), uri, params);
                    // Any error in the sign-out redirect is thrown here and reaches processError
                    // instead of returning true.
                    checkRedirectError(data);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public String getAccountName() {
        return super.getAccountName();
    }

    /**
     * Exchanges a stored refresh token for fresh tokens without a browser. Unlike startSignIn, it
     * stores no session and never changes the session state. A missing token is an AuthException,
     * and network errors are not checked with isRecoverable.
     */
    @Override
    public AccountManagerFuture<Bundle> fetchData(final String appContentId, final String clientId, final String clientSecret, final String redirectUrl, final String scope, final Bundle options, final AccountManagerCallback<Bundle> callback, final Handler handler) throws AccountException {
        checkNotInvalid();
        final String userId = getAccountName();

        final AccountInfo account = new AccountInfo(appContentId, clientId, redirectUrl, clientSecret);
        final AuthRequestOption param = new AuthRequestOption();
        // As in buildParams, scope is stored as the request's client id and the bundle supplies
        // the scope. The authorize URI built below is used only as the view intent in the error
        // bundle.
        param.setClientId(scope);
        param.setScope(getTokenFromBundle(options));
        param.setFromBundle(options);
        param.setCookies(getHeaders());
        final Uri authUri = AuthUrls.buildAuthorizeUri(userId, "code", account, param);

        return execute(new BrowserLaunchFuture<Bundle>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(final AccountSession session) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();

                // SignedOut is rejected here as well as Disposed and Invalidated.
                switch (session.getState()) {
                    case Disposed:
                    case Invalidated:
                    case SignedOut:
                        throw new IllegalStateException(session.getState().name());
                }

                if (!account.isValid() || TextUtils.isEmpty(scope)) {
                    throw new IllegalArgumentException();
                }
                if (param.hasHeader("access_type", "game")) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            protected Bundle processResult(final AccountSession session, final Bundle bundle) {
                return bundle;
            }

            @Override
            protected Bundle processError(final AccountSession session, final Exception ex) throws Exception {
                return createErrorBundle(session, ex, authUri);
            }

            @Override
            protected Bundle doInBackground(final AccountSession session) throws AuthException, AuthNetworkException {
                // The token is looked up when the task runs, using getCurrentToken, rather than
                // captured at call time as in startSignIn.
                final String refreshToken = getClient().findToken(userId, getCurrentToken(), appContentId, clientSecret, scope);
                if (TextUtils.isEmpty(refreshToken)) {
                    throw new AuthException(-2146435071);
                }

                final SSLSocketFactory factory = getSocketFactory(userId);
                // Network exceptions from the exchange propagate to processError; there is no
                // browser fallback here.
                final TokenResponse response = AuthUrls.requestTokenByRefreshToken(userId, account, param, refreshToken, factory);

                final TokenRequestInfo result;
                try {
                    result = AuthUrls.verifyToken(userId, response);
                } catch (NoSuchAlgorithmException e) {
                    throw new AuthException(-2146566143, e);
                }
                return createResultBundle(response, result);
            }
        });
    }

    /**
     * For REFRESH_TOKEN, clears the client store and then checks that findToken returns nothing:
     * the result is true once the token is gone, and an AuthException is thrown if one survives.
     * Any other token type returns false without touching storage.
     */
    @Override
    public AccountManagerFuture<Boolean> confirmCredentials(final TokenType tokenType, final String clientId, final String appContentId, final String clientSecret, final AccountManagerCallback<Boolean> callback, final Handler handler) throws AccountException {
        checkNotInvalid();
        final String userId = getAccountName();

        final AccountInfo account = new AccountInfo(clientId, "_", "_", appContentId);
        return execute(new BrowserLaunchFuture<Boolean>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(final AccountSession session) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();

                switch (session.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(session.getState().name());
                }

                if (!account.isValid() || TextUtils.isEmpty(clientSecret)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean processResult(final AccountSession session, final Boolean bool) {
                return bool;
            }

            @Override
            protected Boolean processError(final AccountSession session, final Exception ex) throws Exception {
                // Offline, every error is turned into false; online, only RetryableAuthException
                // becomes false and anything else is rethrown. No session state changes.
                if (!shouldRetry()) {
                    return false;
                }
                if (!(ex instanceof RetryableAuthException)) {
                    throw ex;
                }
                return false;
            }

            @Override
            protected Boolean doInBackground(final AccountSession session) throws AuthException {
                if (TokenType.REFRESH_TOKEN == tokenType) {
                    getClient().clear();
                    final String refreshToken = getClient().findToken(userId, getCurrentToken(), clientId, appContentId, clientSecret);
                    if (!TextUtils.isEmpty(refreshToken)) {
                        throw new AuthException(-2146435071);
                    }
                    Logger.errorWithFormat("BwDelg", "refreshToken is deleted.");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Always throws, as do migrate and fetchUserInfo below.
     */
    @Override
    public AccountManagerFuture<Bundle> updateCredentials(final Activity activity, final String clientId, final String appContentId, final String clientSecret, final String redirectUrl, final Bundle options, final AccountManagerCallback<Bundle> callback, final Handler handler, final boolean forceReAuth) {
        throw new UnsupportedOperationException("This API is no longer supported.");
    }

    @Override
    public AccountType getProviderType() {
        return AccountType.WEB_BROWSER;
    }

    /**
     * Opens the sign-out URI in the browser when a current token exists and reports in
     * KEY_BOOLEAN_RESULT whether it did. forceSignOut makes both processResult and processError
     * clear the session: with forceSignOut true and no current token, the bundle holds false, yet
     * the session still ends SignedOut.
     */
    @Override
    public AccountManagerFuture<Bundle> getAuthTokenInteractive(boolean forceSignOut, final Activity activity, final String clientId, final String redirectUri, final AccountManagerCallback<Bundle> callback, final Handler handler) throws AccountException {
        checkNotInvalid();
        final String userId = getAccountName();

        final AccountInfo account = new AccountInfo(clientId, null, redirectUri, null);
        final AuthRequestOption params = new AuthRequestOption();
        params.setCookies(getHeaders());
        final Uri uri = AuthUrls.buildSignOutUri(userId, account, params);

        return execute(new BrowserLaunchFuture<Bundle>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(final AccountSession session) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();

                switch (session.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(session.getState().name());
                }

                if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Bundle doInBackground(final AccountSession session) throws AuthException, RedirectException, ErrorResponseException, OperationCanceledException {
                Bundle result = new Bundle();
                if (!TextUtils.isEmpty(getCurrentToken())) {
                    if (activity == null) {
                        throw new AuthException(-2131755004);
                    }
                    Bundle data = launchBrowser(activity, getBrowserActivityClass(), uri, params);
                    checkRedirectError(data);
                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
                } else {
                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
                }
                return result;
            }

            @Override
            protected Bundle processResult(final AccountSession session, final Bundle bundle) {
                if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT) || forceSignOut) {
                    setCurrentToken(null);
                    getClient().clear();
                    session.setState(AccountState.SignedOut, null);
                }
                return bundle;
            }

            @Override
            protected Bundle processError(final AccountSession session, final Exception ex) throws Exception {
                // Clears the session when shouldSignOut says so or forceSignOut is set, then still
                // returns the mapped error bundle, with the sign-out URI as its possible view
                // intent.
                if (AuthUrls.shouldSignOut(ex) || forceSignOut) {
                    setCurrentToken(null);
                    getClient().clear();
                    session.setState(AccountState.SignedOut, null);
                }
                return createErrorBundle(session, ex, uri);
            }

        });
    }

    /**
     * Skips checkNotInvalid, leaving validate's state check as the only guard. For REFRESH_TOKEN
     * it returns SessionCookies.authResponse for the stored token, or throws when none exists.
     * Other types yield null, and handled errors also yield null.
     */
    @Override
    public AccountManagerFuture<JSONObject> getUserProfile(TokenType tokentype, String clientId, String appContentId, String clientSecret, AccountManagerCallback<JSONObject> callback, Handler handler) {
        final String userId = getAccountName();

        final AccountInfo account = new AccountInfo(clientId, "_", "_", appContentId);
        return execute(new BrowserLaunchFuture<JSONObject>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(final AccountSession session) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();

                switch (session.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(session.getState().name());
                }

                if (!account.isValid() || TextUtils.isEmpty(clientSecret)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected JSONObject processResult(final AccountSession session, final JSONObject jsonObject) {
                return jsonObject;
            }

            @Override
            protected JSONObject processError(final AccountSession session, final Exception ex) throws Exception {
                if (!shouldRetry()) {
                    return null;
                }
                if (!(ex instanceof RetryableAuthException)) {
                    throw ex;
                }
                return null;
            }

            @Override
            protected JSONObject doInBackground(final AccountSession session) throws AuthException, JSONException {
                if (TokenType.REFRESH_TOKEN == tokentype) {
                    final String refreshToken = getClient().findToken(userId, getCurrentToken(), clientId, appContentId, clientSecret);
                    if (TextUtils.isEmpty(refreshToken)) {
                        throw new AuthException(-2146435071);
                    }
                    Logger.errorWithFormat("BwDelg", "refreshToken is exist.");
                    return SessionCookies.authResponse(refreshToken);
                }
                return null;
            }
        });
    }

    /**
     * Same checks as getUserProfile, but it only reports whether a refresh token exists: true when
     * found, an AuthException when missing, and false for other token types.
     */
    @Override
    public AccountManagerFuture<Boolean> hasFeatures(TokenType tokentype, String clientId, String appContentId, String clientSecret, AccountManagerCallback<Boolean> callback, Handler handler) throws AccountException {
        checkNotInvalid();
        final String userId = getAccountName();

        final AccountInfo account = new AccountInfo(clientId, "_", "_", appContentId);
        return execute(new BrowserLaunchFuture<Boolean>(getContext(), callback, resolveHandler(handler)) {
            @Override
            protected void validate(final AccountSession session) throws AuthException {
                SdkInitializer.getInstance().ensureInitialized();

                switch (session.getState()) {
                    case Disposed:
                    case Invalidated:
                        throw new IllegalStateException(session.getState().name());
                }

                if (!account.isValid() || TextUtils.isEmpty(clientSecret)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean processResult(final AccountSession session, final Boolean bool) {
                return bool;
            }

            @Override
            protected Boolean processError(final AccountSession session, final Exception ex) throws Exception {
                if (!shouldRetry()) {
                    return false;
                }
                if (!(ex instanceof RetryableAuthException)) {
                    throw ex;
                }
                return false;
            }

            @Override
            protected Boolean doInBackground(final AccountSession session) throws AuthException {
                if (TokenType.REFRESH_TOKEN == tokentype) {
                    final String refreshToken = getClient().findToken(userId, getCurrentToken(), clientId, appContentId, clientSecret);
                    if (TextUtils.isEmpty(refreshToken)) {
                        throw new AuthException(-2146435071);
                    }
                    Logger.errorWithFormat("BwDelg", "refreshToken is exist.");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs startSignIn as SIGN_IN with the caller's forceReAuth, so a false value tries the stored
     * refresh token before opening any browser.
     */
    @Override
    public AccountManagerFuture<Bundle> getAuthTokenByFeatures(boolean forceReAuth, final Activity activity, final String appContentId, final String clientId, final String clientSecret, final String redirectUrl, final String scope, final Bundle options, final AccountManagerCallback<Bundle> callback, final Handler handler) throws AccountException {
        return startSignIn(AccountAction.SIGN_IN, forceReAuth, activity, appContentId, clientId, clientSecret, redirectUrl, scope, options, callback, handler);
    }

    @Override
    public boolean setLoggingEnabled(final boolean enable, final boolean out) {
        return super.setLoggingEnabled(enable, out);
    }

    @Override
    public AccountManagerFuture<Bundle> migrate(final String scope, final AccountManagerCallback<Bundle> callback, final Handler handler) {
        throw new UnsupportedOperationException("This API is no longer supported.");
    }

    @Override
    public AccountManagerFuture<Bundle> fetchUserInfo(final AccountManagerCallback<Bundle> callback, final Handler handler) {
        throw new UnsupportedOperationException("This API is no longer supported.");
    }
}
