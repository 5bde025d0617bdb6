/*
 * Serves single-sign-on requests that arrive as bundles. dispatch reads an operation code and
 * hands the bundle to one handler, which wraps its work in an anonymous SsoTask and registers it
 * with the CallerTracker. The caller gets back only a bundle with the request id under "M8j", and
 * handleResult later releases the tracked task by that same id. All handlers share the token
 * store, the web cookie manager and the darsEnabled flag set in the constructor. Token handlers
 * parse a SessionRequest, check the account and client id, call the auth endpoints through a
 * socket factory chosen per host, replace the stored token, and return a result whose cookie map
 * is filled only when the policy allows it.
 */
package app.sso3;

import auth.protocol.AccountInfo;
import auth.protocol.TokenResponse;

import auth.oauth.AuthRequestOption;
import auth.oauth.AuthUrls;
import auth.oauth.TokenRequestInfo;

import callers.CallerTracker;

import app.util.Logger;
import app.util.SessionCookies;

import config.FeatureFlags;

import web.WebCookieManager;

import errors.AuthException;
import errors.AuthNetworkException;

import policies.AccessPolicy;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import bundle.params.BundleParams;
import bundle.params.RequestFactory;
import bundle.params.SessionRequest;

import app.result2.ResultFactory;

import storage.TokenStore;

public class SsoServiceDelegate
{
    private final Context context;
    private final String packageName;
    /**
     * Maps request ids to registered tasks; the id handed out by register in runTask is the one
     * handleResult must pass to release.
     */
    private final CallerTracker<SsoServiceDelegate> callerTracker;
    private final TokenStore tokenStore;
    private final WebCookieManager cookieJar;
    /**
     * Fixed at construction; picks the DARS or plain grant policy and decides whether a dars value
     * is read for SSO-token grants.
     */
    private final boolean darsEnabled;

    /**
     * Builds the tracker, token store and cookie manager once per delegate, all bound to the given
     * context, and caches the package name for the intent results of the web flows.
     */
    public SsoServiceDelegate(Context context, boolean darsEnabled)
    {
        this.context = context;
        this.packageName = context.getPackageName();

        this.callerTracker = new CallerTracker<>(this);
        this.tokenStore = new TokenStore(context);
        this.cookieJar = new WebCookieManager(context);
        this.darsEnabled = darsEnabled;
    }

    public boolean handleResult(Bundle result)
    {
        // Sets the class loader before any key is read, so parcelled values made by this app's
        // classes can be unmarshalled from the result.
        result.setClassLoader(getClass().getClassLoader());
        int requestId = result.getInt("M8j", 0);
        // Zero is the default for a missing key, so a bundle without "M8j" releases nothing and
        // the method returns false.
        if (requestId != 0)
        {
            return callerTracker.release(requestId, true);
        }
        return false;
    }

    // Routes the request to its handler by operation code
    public Bundle dispatch(Bundle params)
    {
        // A missing code reads as 0, which matches no case; that and any other unknown code reach
        // the null return, so callers must treat null as an unsupported operation.
        switch (params.getInt("kxl", 0))
        {
            case 11:
                return setStoredSsoToken(params);
            case 7:
                return getStoredSsoToken(params);
            case 10:
                return getTokenInfo(params);
            case 4:
                return getAccountDigest(params);
            case 8:
                return removeStoredSsoToken(params);
            case 3:
                return getTokenByAuthCode(params);
            case 6:
                return getTokenByGrant(params);
            case 9:
                return getTokenByCookie(params);
            case 5:
                return doSignOut(params);
            case 1:
                return getTokenByRefreshToken(params);
        }
        return null;
    }

    /**
     * These protected accessors expose the objects built in the constructor; the anonymous tasks
     * reach them through SsoServiceDelegate.this.
     */
    protected Context getContext()
    {
        return this.context;
    }

    protected String getPackageName()
    {
        return this.packageName;
    }

    protected TokenStore getTokenStore()
    {
        return this.tokenStore;
    }

    protected WebCookieManager getCookieJar()
    {
        return this.cookieJar;
    }

    /**
     * Headers come from the service config on every call; each handler puts them on its
     * AuthRequestOption through setCookies before sending any request.
     */
    private static Map<String, String> getClientHeaders()
    {
        return FeatureFlags.getServiceConfig().getHeaders();
    }

    /**
     * The socket factory is chosen by the host of the session URI, so two session ids that map to
     * the same host get the factory configured for that host.
     */
    private static SSLSocketFactory createSocketFactory(String sessionId)
    {
        Uri uri = AuthUrls.toUri(sessionId);
        return FeatureFlags.getServiceConfig().getSocketFactory(uri.getHost());
    }

    /**
     * Builds the token result bundle. The cookie map from the session URI, cookie header, expiry
     * and session token is attached only when policy.isAllowed() is true; otherwise null goes in
     * its place.
     */
    private static Bundle executeRequest(TokenResponse response, TokenRequestInfo requestInfo, String cookieHeader, Uri sessionUri, GrantCheck policy)
    {
        return ResultFactory.newTokenResult(response, requestInfo, policy.isAllowed() ? SessionCookies.buildCookieMap(sessionUri, cookieHeader, response.expiresAt, response.sessionToken, response.sessionTokenExpiresAt) : null).toBundle();
    }

    /**
     * Result builder for the cookie flow: the same allow check decides the cookie map, but the map
     * is built from the URI and header alone, with null expiry and session token.
     */
    private static Bundle executeRefreshRequest(String npsso, String cookieHeader, Uri sessionUri, GrantCheck policy)
    {
        return ResultFactory.newAccountAuthResult(npsso, policy.isAllowed() ? SessionCookies.buildCookieMap(sessionUri, cookieHeader, null, null, null) : null).toBundle();
    }

    // Registers the task and returns a bundle holding its request id
    protected Bundle runTask(SsoTask task)
    {
        // The returned id is the only link between this call and the later handleResult; the
        // bundle holds nothing of the task's output.
        int callerId = this.callerTracker.register(task);

        Bundle extra = new Bundle();
        extra.putInt("M8j", callerId);
        return extra;
    }

    private Bundle getAccountDigest(Bundle params)
    {
        Logger.info("SsoServiceDelegate", "onGetAccountDigest");
        // Reads the stored account from the token store without parsing params; the task gets no
        // access policy and its onFailure does nothing.
        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, null)
        {
            @Override
            protected Bundle execute(SsoServiceDelegate service)
            {
                return ResultFactory.newAuthTokenResult(SsoServiceDelegate.this.getTokenStore().getStoredAccount()).toBundle();
            }

            @Override
            protected void onFailure(SsoServiceDelegate proxy) {}
        });
    }

    private Bundle getStoredSsoToken(final Bundle params)
    {
        Logger.info("SsoServiceDelegate", "onGetStoredSsoToken");
        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, null)
        {
            @Override
            protected Bundle execute(SsoServiceDelegate service) throws AuthException
            {
                // A null result from RequestFactory.create(1, params) ends the task with an
                // AuthException before the cookie manager is touched; the same guard opens every
                // handler below.
                BundleParams request = (SessionRequest) RequestFactory.create(1, params);
                if (request == null)
                {
                    throw new AuthException(-2146303999);
                }
                Uri sessionUri = AuthUrls.toUri(request.getSessionId());
                // Reads the header the cookie manager holds for the session URI; the result
                // carries the npsso and dars values extracted from it.
                String cookieHeader = SsoServiceDelegate.this.getCookieJar().getCookieForUri(sessionUri);

                return ResultFactory.newAccountResult(AuthUrls.getNpsso(cookieHeader), AuthUrls.getDars(cookieHeader)).toBundle();
            }

            @Override
            protected void onFailure(SsoServiceDelegate proxy) {}
        });
    }

    private Bundle setStoredSsoToken(final Bundle params)
    {
        Logger.info("SsoServiceDelegate", "onSetStoredSsoToken");
        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, null)
        {
            @Override
            protected Bundle execute(SsoServiceDelegate service) throws AuthException
            {
                BundleParams request = (SessionRequest) RequestFactory.create(1, params);
                if (request == null)
                {
                    throw new AuthException(-2146303999);
                }
                Uri sessionUri = AuthUrls.toUri(request.getSessionId());
                // Unlike the read path, the cookie header comes from the caller's bundle under
                // "5Kv", not from the cookie manager.
                String cookieHeader = params.getString("5Kv");

                String npsso = AuthUrls.getNpsso(cookieHeader);
                // The header must yield an npsso value, or the task throws and no cookie is
                // written.
                if (TextUtils.isEmpty(npsso))
                {
                    throw new AuthException(-2146303998);
                }
                // Each cookie is written separately and only when present, so a header with npsso
                // but no dars leaves any dars cookie already held for the URI unchanged.
                String extractedNpsso = AuthUrls.extractCookie(cookieHeader, "npsso");
                if (!TextUtils.isEmpty(extractedNpsso))
                {
                    SsoServiceDelegate.this.getCookieJar().setCookieForUri(sessionUri, extractedNpsso.trim());
                }
                String extractedDars = AuthUrls.extractCookie(cookieHeader, "dars");
                if (!TextUtils.isEmpty(extractedDars))
                {
                    SsoServiceDelegate.this.getCookieJar().setCookieForUri(sessionUri, extractedDars.trim());
                }
                // Flushes once after both possible writes and before success is reported.
                SsoServiceDelegate.this.getCookieJar().flushCookies();

                Bundle bundle = new Bundle();
                bundle.putBoolean("booleanResult", true);
                return bundle;
            }

            @Override
            protected void onFailure(SsoServiceDelegate proxy) {}
        });
    }

    private Bundle removeStoredSsoToken(final Bundle params)
    {
        Logger.info("SsoServiceDelegate", "onRemoveStoredSsoToken");
        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, null)
        {
            @Override
            protected Bundle execute(SsoServiceDelegate service) throws AuthException
            {
                BundleParams request = (SessionRequest) RequestFactory.create(1, params);
                if (request == null)
                {
                    throw new AuthException(-2146303999);
                }
                Uri sessionUri = AuthUrls.toUri(request.getSessionId());
                // Only the session cookie for this URI is cleared; the token store is left as it
                // is.
                AuthUrls.clearSessionCookie(SsoServiceDelegate.this.getCookieJar(), sessionUri);

                Bundle bundle = new Bundle();
                bundle.putBoolean("booleanResult", true);
                return bundle;
            }

            @Override
            protected void onFailure(SsoServiceDelegate proxy) {}
        });
    }

    private Bundle getTokenByAuthCode(final Bundle params)
    {
        Logger.info("SsoServiceDelegate", "getTokenByAuthCode");
        // The policy is set up for the auth-code flow before it is handed to the task.
        AccessPolicy policy = AccessPolicy.create(getContext(), params);
        policy.forAuthCode();

        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, policy)
        {
            // Assigned in execute and read in finish; finish expects execute to have got past
            // toRequestOption.
            AuthRequestOption option;

            @Override
            protected Bundle finish(SsoServiceDelegate service, Bundle result)
            {
                // Echoes the redirect URI back to the caller under "Dsn" only when one was set;
                // the other token flows do the same in their finish.
                if (!TextUtils.isEmpty(option.getRedirectUri()))
                {
                    result.putString("Dsn", option.getRedirectUri());
                }
                return super.finish(service, result);
            }


            @Override
            protected Bundle execute(SsoServiceDelegate service) throws AuthException, AuthNetworkException, NoSuchAlgorithmException
            {
                SessionRequest request = (SessionRequest) RequestFactory.create(1, params);
                if (request == null)
                {
                    throw new AuthException(-2146303999);
                }
                String sessionId = request.getSessionId();
                AccountInfo accountInfo = request.getAccountInfo();
                // The account info must pass isValid before any network call; the cookie flow uses
                // isValidForUpdate instead.
                if (!accountInfo.isValid())
                {
                    throw new AuthException(-2146303998);
                }
                this.option = request.toRequestOption();
                // Client headers go onto the option before the client id check, so every request
                // built from this option carries them.
                this.option.setCookies(SsoServiceDelegate.getClientHeaders());
                if (TextUtils.isEmpty(this.option.getClientId()))
                {
                    throw new AuthException(-2146303998);
                }
                String submittedCode = request.getAuthCode();

                SSLSocketFactory socketFactory = SsoServiceDelegate.createSocketFactory(sessionId);

                // Exchanges the submitted code for a token response, then verifyToken turns it
                // into request info holding the access token that is stored below.
                TokenResponse response = AuthUrls.requestTokenByAuthCode(sessionId, accountInfo, this.option, submittedCode, socketFactory);
                TokenRequestInfo requestInfo = AuthUrls.verifyToken(sessionId, response);

                // The old entry, keyed by accountDigest(params), is removed before the new access
                // token is saved under the caller uid, so the old entry does not remain beside the
                // new one.
                SsoServiceDelegate.this.getTokenStore().removeAccount(accountDigest(params));
                SsoServiceDelegate.this.getTokenStore().saveToken(request.getCallerUid(), requestInfo.accessToken);

                Uri sessionUri = AuthUrls.toUri(sessionId);
                String cookieHeader = SsoServiceDelegate.this.getCookieJar().getCookieForUri(sessionUri);

                // The session's cookie header is passed so executeRequest can build a cookie map
                // when the policy allows it.
                return SsoServiceDelegate.executeRequest(response, requestInfo, cookieHeader, sessionUri, policy());
            }

            @Override
            protected void onFailure(SsoServiceDelegate service) throws AuthException
            {
                // On failure the task hands the original params to fallback.
                fallback(params);
            }
        });
    }

    private Bundle getTokenByRefreshToken(final Bundle params)
    {
        AccessPolicy policy = AccessPolicy.create(getContext(), params);
        policy.forRefresh();

        // This task, like the grant, cookie and token-info tasks, passes an extra true argument
        // that the auth-code and sign-out tasks do not.
        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, true, policy)
        {
            AuthRequestOption option;

            @Override
            protected Bundle finish(SsoServiceDelegate service, Bundle result)
            {
                if (!TextUtils.isEmpty(this.option.getRedirectUri()))
                {
                    result.putString("Dsn", this.option.getRedirectUri());
                }
                return super.finish(service, result);
            }

            @Override
            protected Bundle execute(SsoServiceDelegate service) throws AuthException, AuthNetworkException, NoSuchAlgorithmException
            {
                SessionRequest request = (SessionRequest) RequestFactory.create(1, params);
                if (request == null)
                {
                    throw new AuthException(-2146303999);
                }
                String sessionId = request.getSessionId();
                AccountInfo accountInfo = request.getAccountInfo();
                if (!accountInfo.isValid())
                {
                    throw new AuthException(-2146303998);
                }
                this.option = request.toRequestOption();
                this.option.setCookies(SsoServiceDelegate.getClientHeaders());
                if (TextUtils.isEmpty(this.option.getClientId()))
                {
                    throw new AuthException(-2146303998);
                }
                // In the web flow no refresh is attempted: the caller gets an intent result with
                // the authorize URI, built with response type "code", and the account's redirect
                // URI to return to.
                if (request.isWebFlow())
                {
                    Uri authorizeUri = AuthUrls.buildAuthorizeUri(sessionId, "code", accountInfo, this.option);
                    Uri retryUri = Uri.parse(accountInfo.getRedirectUri());

                    return buildIntentResult(SsoServiceDelegate.this.getPackageName(), authorizeUri, retryUri).toBundle();
                }

                SSLSocketFactory socketFactory = SsoServiceDelegate.createSocketFactory(sessionId);

                String storedAccount = SsoServiceDelegate.this.getTokenStore().getStoredAccount();
                String submittedToken;

                // The refresh token is used only when the request names the account already
                // stored; for example stored "a" and requested "b" gives a null token and the task
                // throws below.
                if (storedAccount.equals(request.getAccountName()))
                {
                    submittedToken = request.getRefreshToken();
                }
                else
                {
                    submittedToken = null;
                }

                // An empty token also lands here, so a request with no refresh token fails with
                // the same code as a mismatched account.
                if (TextUtils.isEmpty(submittedToken))
                {
                    throw new AuthException(-2146435070);
                }
                TokenResponse response = AuthUrls.requestTokenByRefreshToken(sessionId, accountInfo, this.option, submittedToken, socketFactory);
                TokenRequestInfo requestInfo = AuthUrls.verifyToken(sessionId, response);

                SsoServiceDelegate.this.getTokenStore().removeAccount(accountDigest(params));
                SsoServiceDelegate.this.getTokenStore().saveToken(request.getCallerUid(), requestInfo.accessToken);

                Uri sessionUri = AuthUrls.toUri(sessionId);
                String cookieHeader = SsoServiceDelegate.this.getCookieJar().getCookieForUri(sessionUri);

                return SsoServiceDelegate.executeRequest(response, requestInfo, cookieHeader, sessionUri, policy());
            }

            @Override
            protected void onFailure(SsoServiceDelegate service) throws AuthException
            {
                fallback(params);
            }
        });
    }

    private Bundle getTokenByGrant(final Bundle params)
    {
        AccessPolicy policy = AccessPolicy.create(getContext(), params);
        // darsEnabled chooses the DARS or plain grant policy; the same flag is copied into a final
        // local for the task constructor.
        if (this.darsEnabled)
        {
            policy.forGrantDars();
        }
        else
        {
            policy.forGrant();
        }
        final boolean darsEnabledCtx = this.darsEnabled;

        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, true, policy, darsEnabledCtx)
        {
            AuthRequestOption option;

            @Override
            protected Bundle finish(SsoServiceDelegate service, Bundle result)
            {
                if (!TextUtils.isEmpty(option.getRedirectUri()))
                {
                    result.putString("Dsn", option.getRedirectUri());
                }
                // When the result has "ROT" set, the nested "XA2" bundle is written into the web
                // cookie manager before the base finish runs.
                if (result.getBoolean("ROT", false))
                {
                    Bundle cookieBundle = result.getBundle("XA2");
                    SessionCookies.writeCookies(cookieBundle, SsoServiceDelegate.this.getCookieJar());
                }
                return super.finish(service, result);
            }

            @Override
            protected Bundle execute(SsoServiceDelegate service) throws AuthException, AuthNetworkException, NoSuchAlgorithmException
            {
                SessionRequest request = (SessionRequest) RequestFactory.create(1, params);
                if (request == null)
                {
                    throw new AuthException(-2146303999);
                }
                String sessionId = request.getSessionId();
                AccountInfo accountInfo = request.getAccountInfo();
                if (!accountInfo.isValid())
                {
                    throw new AuthException(-2146303998);
                }
                this.option = request.toRequestOption();
                this.option.setCookies(SsoServiceDelegate.getClientHeaders());
                if (TextUtils.isEmpty(option.getClientId()))
                {
                    throw new AuthException(-2146303998);
                }
                Uri sessionUri = AuthUrls.toUri(sessionId);
                String cookieHeader = SsoServiceDelegate.this.getCookieJar().getCookieForUri(sessionUri);

                // The grant needs an npsso cookie already held for the session; without one the
                // task fails before any network call.
                String npsso = AuthUrls.getNpsso(cookieHeader);
                if (TextUtils.isEmpty(npsso))
                {
                    throw new AuthException(-2146435071);
                }
                String dars;

                // A dars value is read from the same header only when darsEnabled is set;
                // otherwise null is sent with the npsso.
                if (SsoServiceDelegate.this.darsEnabled)
                {
                    dars = AuthUrls.getDars(cookieHeader);
                    Logger.info("SsoServiceDelegate", "DARS cookie unavailable for SSO grant, sending NPSSO only");
                }
                else
                {
                    dars = null;
                }
                SSLSocketFactory socketFactory = SsoServiceDelegate.createSocketFactory(sessionId);

                TokenResponse response = AuthUrls.requestTokenBySsoToken(sessionId, accountInfo, this.option, npsso, dars, socketFactory);
                TokenRequestInfo requestInfo = AuthUrls.verifyToken(sessionId, response);

                // As in the other token flows, the old account entry is dropped before the new
                // access token is saved for the caller uid.
                SsoServiceDelegate.this.getTokenStore().removeAccount(accountDigest(params));
                SsoServiceDelegate.this.getTokenStore().saveToken(request.getCallerUid(), requestInfo.accessToken);

                // The cookie header read before the request is the one used for the result's
                // cookie map.
                return SsoServiceDelegate.executeRequest(response, requestInfo, cookieHeader, sessionUri, policy());
            }

            @Override
            protected void onFailure(SsoServiceDelegate service) throws AuthException
            {
                fallback(params);
            }
        });
    }

    private Bundle getTokenByCookie(final Bundle params)
    {
        AccessPolicy policy = AccessPolicy.create(getContext(), params);
        policy.forCookie();

        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, true, policy)
        {
            AuthRequestOption option;

            @Override
            protected Bundle finish(SsoServiceDelegate service, Bundle result)
            {
                if (!TextUtils.isEmpty(this.option.getRedirectUri()))
                {
                    result.putString("Dsn", this.option.getRedirectUri());
                }

                return super.finish(service, result);
            }

            @Override
            protected Bundle execute(SsoServiceDelegate service) throws AuthException, AuthNetworkException
            {
                SessionRequest request = (SessionRequest) RequestFactory.create(1, params);
                if (request == null)
                {
                    throw new AuthException(-2146303999);
                }
                String sessionId = request.getSessionId();
                AccountInfo accountInfo = request.getAccountInfo();
                // This flow accepts account info that passes isValidForUpdate, a different check
                // from the token flows.
                if (!accountInfo.isValidForUpdate())
                {
                    throw new AuthException(-2146303998);
                }
                this.option = request.toRequestOption();
                this.option.setCookies(SsoServiceDelegate.getClientHeaders());
                if (TextUtils.isEmpty(this.option.getClientId()))
                {
                    throw new AuthException(-2146303998);
                }
                Uri sessionUri = AuthUrls.toUri(sessionId);
                String cookieHeader = SsoServiceDelegate.this.getCookieJar().getCookieForUri(sessionUri);

                SSLSocketFactory socketFactory = SsoServiceDelegate.createSocketFactory(sessionId);
                // The session must already have cookies; an empty header fails with the same code
                // as a missing npsso in the grant flow.
                if (TextUtils.isEmpty(cookieHeader))
                {
                    throw new AuthException(-2146435071);
                }
                // A non-null value returned here is passed on as the npsso argument of
                // executeRefreshRequest.
                String refreshToken = AuthUrls.requestAuthCodeByCookie(sessionId, accountInfo, this.option, cookieHeader, socketFactory);

                // No code issued: fall back to the browser authorization flow
                if (refreshToken == null)
                {
                    Uri authorizeUri = AuthUrls.buildAuthorizeUri(sessionId, "code", accountInfo, this.option);
                    Uri retryUri = Uri.parse(accountInfo.getRedirectUri());
                    return buildIntentResult(SsoServiceDelegate.this.getPackageName(), authorizeUri, retryUri).toBundle();
                }
                // The result carries a cookie map built only from URI and header, and only when
                // the policy allows it.
                return SsoServiceDelegate.executeRefreshRequest(refreshToken, cookieHeader, sessionUri, policy());
            }

            @Override
            protected void onFailure(SsoServiceDelegate service) throws AuthException
            {
                fallback(params);
            }
        });
    }

    private Bundle getTokenInfo(final Bundle params)
    {
        AccessPolicy policy = AccessPolicy.create(getContext(), params);
        policy.forTokenInfo();

        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, true, policy)
        {
            @Override
            protected Bundle finish(SsoServiceDelegate service, Bundle data)
            {
                return super.finish(service, data);
            }

            @Override
            protected Bundle execute(SsoServiceDelegate service) throws AuthException, AuthNetworkException
            {
                BundleParams request = (SessionRequest) RequestFactory.create(1, params);
                if (request == null)
                {
                    throw new AuthException(-2146303999);
                }
                String sessionId = request.getSessionId();
                // Cookies come from the caller's bundle under "5Kv", not from the cookie manager;
                // npsso and dars are both extracted from that header.
                String cookieHeader = params.getString("5Kv");
                String npsso = AuthUrls.getNpsso(cookieHeader);
                String dars = AuthUrls.getDars(cookieHeader);

                SSLSocketFactory socketFactory = SsoServiceDelegate.createSocketFactory(sessionId);

                // Only npsso is sent to getTokenInfo; dars goes back to the caller unchanged.
                TokenResponse info = AuthUrls.getTokenInfo(sessionId, npsso, socketFactory);
                Bundle extra = new Bundle();
                extra.putBoolean("booleanResult", true);
                extra.putString("cSf", npsso);
                extra.putString("bRt", dars);
                // The expiry from the token info response is returned under "l3g" beside the two
                // cookie values.
                extra.putLong("l3g", info.expiresAt);

                return extra;
            }

            // onFailure is empty, so unlike the token flows this one does not call fallback.
            @Override
            protected void onFailure(SsoServiceDelegate service) {}
        });
    }

    private Bundle doSignOut(final Bundle params)
    {
        Logger.info("SsoServiceDelegate", "doSignOut");

        AccessPolicy policy = AccessPolicy.create(getContext(), params);
        // The policy is set up for sign-out before the task is registered; this task gets no extra
        // true argument.
        policy.forSignOut();

        return runTask(new SsoTask<SsoServiceDelegate>(getContext(), params, policy)
        {
            AuthRequestOption option;

            @Override
            protected Bundle finish(SsoServiceDelegate service, Bundle result)
            {
                if (!TextUtils.isEmpty(this.option.getRedirectUri()))
                {
                    result.putString("Dsn", this.option.getRedirectUri());
                }
                return super.finish(service, result);
            }

            @Override
            protected Bundle execute(SsoServiceDelegate service) throws AuthException, AuthNetworkException
            {
                SessionRequest request = (SessionRequest) RequestFactory.create(1, params);
                if (request == null)
                {
                    throw new AuthException(-2146303999);
                }
                String sessionId = request.getSessionId();
                AccountInfo accountInfo = request.getAccountInfo();
                // The cookie header below is read for the sign-out URI, not the session URI the
                // other flows use.
                Uri logoutUri = AuthUrls.buildSignOutUri(sessionId);
                // Read before the request so the finally block can use it even if signOut throws.
                boolean clearOnFail = params.getBoolean("yxT");
                this.option = request.toRequestOption();
                this.option.setCookies(SsoServiceDelegate.getClientHeaders());

                String cookieHeader = SsoServiceDelegate.this.getCookieJar().getCookieForUri(logoutUri);
                SSLSocketFactory socketFactory = SsoServiceDelegate.createSocketFactory(sessionId);

                Bundle revokeResult = new Bundle();
                try
                {
                    // On a true result the caller's stored token is cleared and the session
                    // cookies refreshed before success is recorded.
                    if (AuthUrls.signOut(sessionId, accountInfo, cookieHeader, this.option, socketFactory))
                    {
                        SsoServiceDelegate.this.getTokenStore().clearToken(request.getCallerUid());
                        SsoServiceDelegate.this.getCookieJar().refreshSessionCookies(sessionId);
                        revokeResult.putBoolean("booleanResult", true);
                    }
                    else
                    {
                        revokeResult.putBoolean("booleanResult", false);
                    }
                }
                finally
                {
                    // Clear local state anyway when requested and the revocation did not succeed
                    if (clearOnFail && !revokeResult.getBoolean("booleanResult"))
                    {
                        // If signOut throws, no value was stored, getBoolean returns false, and
                        // this cleanup still runs before the exception leaves execute.
                        SsoServiceDelegate.this.getTokenStore().clearToken(request.getCallerUid());
                        SsoServiceDelegate.this.getCookieJar().refreshSessionCookies(sessionId);
                    }
                }
                // The result holds only the boolean outcome, never a token or cookies.
                return revokeResult;
            }

            @Override
            protected void onFailure(SsoServiceDelegate service) throws AuthException
            {
                // As with the token flows, failure passes the params to fallback.
                fallback(params);
            }
        });
    }
}
