/*
 * Carries out account operations (sign-in, account creation, sign-out, token checks, credential
 * updates, profile and user-info queries, and cookie migration) by sending request bundles to an
 * external SSO service app reached through an explicit intent. Each operation that returns a
 * future first calls checkNotInvalid, then hands execute an anonymous SsoAccountTask that supplies
 * validate, doInBackground, processResult and processError hooks. Every task shares the AuthFlow
 * in receiverSession and reads or sets the session state. Most requests carry the same "Z3v"
 * version and the "Pdw" account name. A broadcast receiver registered in the constructor re-checks
 * the token when the service app reports account changes, and dispose must run to unregister it.
 */
package app.sso2;

import app.util.BundleUtils;
import app.util.Logger;
import app.util.SessionCookies;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import auth.ui.AccountAction;
import auth.ui.AccountException;
import auth.ui.AccountType;
import auth.ui.AuthenticatorException2;
import auth.ui.SsoServiceConfig;
import auth.ui.TokenType;

import sso.AbstractSsoDelegate;
import sso.SsoCallbackWrapper;
import sso.SsoDelegateInfo;

import auth.protocol.AccountInfo;
import errors.AuthException;
import errors.RetryableAuthException;
import auth.oauth.AuthUrls;
import authflow.AuthFlow;
import state.AccountState;
import session.AccountSession;
import sdk.SdkInitializer;
import sdk.ErrorMapper;
import sso.info.SsoInfoProvider;
import http.HttpConfig;
import server.SsoServerException;

import java.io.IOException;
import java.nio.channels.IllegalSelectorException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Account delegate that works through the SSO service app.
public class SsoAccountService extends AbstractSsoDelegate {

    /**
     * One Intent instance shared by every task; createBaseIntent rewrites its "FeF" and "DaR"
     * extras each time a task is built, so tasks see the flag values current at their creation.
     */
    private final Intent serviceIntent;
    /**
     * Listens for the three account broadcasts of the service app; registered in the constructor
     * and unregistered in dispose unless the state already reads Disposed.
     */
    private final BroadcastReceiver ssoReceiver;

    /**
     * Passed to every SsoAccountTask this class creates, so all operations and broadcast checks
     * share one AuthFlow; built once, with the simulator flag derived from ssoInfo.production.
     */
    private final AuthFlow receiverSession;

    /**
     * Building the delegate registers a receiver against the context as a side effect, so each
     * instance needs a matching dispose call to release it.
     */
    public SsoAccountService(final Context context,
                             final List<SsoDelegateInfo> delegatesInfo,
                             final int accountId,
                             final SsoCallbackWrapper callbackWrapper,
                             final SsoInfoProvider.SsoInfo ssoInfo) {
        super(context, delegatesInfo, accountId, callbackWrapper);

        final SsoServiceConfig config = HttpConfig.getServiceConfig();

        // The explicit component pins the intent to the service class named by the config, inside
        // the SSO service app found.
        this.serviceIntent = new Intent(config.getAction());
        this.serviceIntent.setComponent(new ComponentName(ssoInfo.packageName, config.getServiceClassName()));

        // Each broadcast is handed to handleReceiverEvent, which wraps the token re-check in its
        // own SsoAccountTask instead of doing the work inside onReceive.
        this.ssoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (final Context context, final Intent intent) {
                handleReceiverEvent(context, intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
        intentFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
        intentFilter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
        // Only senders holding the named permission can deliver these actions, and
        // RECEIVER_EXPORTED lets broadcasts from the other app arrive; with a null scheduler
        // Android runs onReceive on the main thread.
        getContext().registerReceiver(ssoReceiver, intentFilter, "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST", null, Context.RECEIVER_EXPORTED);

        // A non-production service app is treated as the simulator, and the AuthFlow is created in
        // that mode.
        final boolean isSimulator = !ssoInfo.production;
        this.receiverSession = AuthFlow.create(getContext(), isSimulator);
    }

    // Shared flow of addAccount and signIn.
    private AccountManagerFuture<Bundle> performAccountOperation(
            final AccountAction action,
            final boolean skipTokenRetrieval,
            final Activity activity,
            final String clientId,
            final String redirectUrl,
            final String scopeString,
            final String codeChallenge,
            final String clientSecretFlag,
            final Bundle optionsBundle,
            final AccountManagerCallback<Bundle> callback,
            final Handler handler)
            throws AccountException {

        // checkNotInvalid runs on the caller's thread before any task exists, so an invalid
        // delegate fails here rather than inside the task; the account name is captured once and
        // reused by validate and doInBackground.
        checkNotInvalid();
        final String accountId = getAccountName();
        // validate rejects the call when this AccountInfo reports itself invalid, so clientId,
        // redirectUrl, codeChallenge and scopeString are checked together here.
        final AccountInfo accountInfo = new AccountInfo(clientId, redirectUrl, codeChallenge, scopeString);
        return execute(new SsoAccountTask<Bundle>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {

            @Override
            protected void validate(final AccountSession session) throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                // 2. Check state if CREATE_ACCOUNT.
                if (action == AccountAction.CREATE_ACCOUNT) {
                    // For CREATE_ACCOUNT, the stored token and the cookie for the account's auth
                    // URI are both consulted; a non-empty result from either means a session
                    // already exists and account creation is refused.
                    final String storedToken = getClient().getStoredToken(accountId);
                    final String accessToken = getClient().findToken(accountId, storedToken, clientId, scopeString, clientSecretFlag);

                    // Get current state and npsso setting state.
                    final Uri baseUri = AuthUrls.buildAuthUri(accountId);
                    final String accessTokenString = getAccountStore().getCookieForUri(baseUri);
                    final String npsso = AuthUrls.extractNpsso(accessTokenString);
                    // 2.1. If already signed in, then Exception.
                    if (!TextUtils.isEmpty(accessToken) || !TextUtils.isEmpty(npsso)) {
                        throw new IllegalStateException("Already signIn this account. Please signOut for createAccont. reasonCode:-2131755003");
                    }
                }


                // 3. Check state.
                switch (session.getState()) {
                    // Only Invalidated and Disposed are rejected; SignedIn and SignedOut sessions
                    // pass, with CREATE_ACCOUNT already having refused existing sign-ins above.
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                }

                // 4. Check arguments.
                if (!accountInfo.isValid() || TextUtils.isEmpty(clientSecretFlag)) {
                    throw new IllegalArgumentException();
                }

                // 5. Check feature support.
                final boolean homograph = matchesExtraValue(optionsBundle, "access_type", "game");
                // matchesExtraValue looks inside the "3OC" sub-bundle of the options, for example
                // options holding "3OC" = {"access_type": "game"} throw here, while
                // {"access_type": "web"} or no "3OC" at all pass.
                if (homograph) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            protected Bundle processResult(final AccountSession session,
                                           final Bundle resultBundle) {
                // The session moves to SignedIn, carrying the result bundle, only when the service
                // reports "booleanResult" true; in every case the bundle is then passed through
                // ErrorMapper.mapSuccess for the caller.
                if (resultBundle.getBoolean("booleanResult")) {
                    session.setState(AccountState.SignedIn, resultBundle);
                }

                return ErrorMapper.mapSuccess(resultBundle);
            }

            @Override
            protected Bundle processError(final AccountSession session, final Exception error) throws Exception {
                return ErrorMapper.mapError(error);
            }

            // Tries up to three stages in order, each entered only while result is still null: a
            // refresh path from the stored token, a plain service sign-in, and finally launching
            // the intent taken from an earlier error, possibly followed by a consent request.
            @Override
            protected Bundle doInBackground(final AccountSession session)
                    throws AuthException, AuthenticatorException, OperationCanceledException, IOException {
                // Any SsoServerException that the inner stages rethrow, or that verifyResponse
                // raises outside an inner try, lands in the outer catch and is turned into a
                // result by handleServerError with the caller's activity.
                try {
                    final AuthFlow authFlow = getFlowController();
                    final Bundle signInParams = buildRequestBundle(action, accountId, clientId, redirectUrl, clientSecretFlag, scopeString, codeChallenge, optionsBundle);

                    Intent intentFromError = null;

                    Bundle result = null;
                    // addAccount always passes true here, so account creation never tries the
                    // stored-token path and starts at the service sign-in.
                    if (!skipTokenRetrieval) {
                        // 1. Look up the stored token, then start by RT.
                        Bundle resultForRt = getServiceClient().fetchToken(signInParams);
                        // A failing fetchToken response is not handled locally; its exception goes
                        // straight to the outer catch and no later stage runs.
                        verifyResponse(resultForRt);
                        final String pl1 = resultForRt.getString("authtoken");
                        // The authtoken returned by the service is looked up in the local client
                        // together with client, scope and secret flag; only a non-empty match
                        // triggers the refresh request.
                        final String adh = getClient().findToken(accountId, pl1, clientId, scopeString, clientSecretFlag);
                        if (!TextUtils.isEmpty(adh)) {
                            authFlow.startAtByRt();
                            signInParams.putString("adh", adh);
                            signInParams.putString("pl1", pl1);

                            // Each service request is bracketed the same way: a start call picks
                            // the AuthFlow stage, sendStart precedes the request, and finish
                            // receives the raw result before verifyResponse checks it, so failed
                            // responses are still reported to the flow.
                            authFlow.sendStart();
                            result = getServiceClient().requestSession(signInParams);
                            authFlow.finish(result);

                            // An error carrying an "intent" extra drops to the next stage instead
                            // of failing; the "Dsn" value from the failed response is copied into
                            // the request so later stages send it too. Errors without an intent
                            // are rethrown to the outer catch.
                            try {
                                verifyResponse(result);
                            } catch (SsoServerException e) {
                                // Go to next step.
                                intentFromError = (Intent) e.getExtras().getParcelable("intent");
                                // Unlike the service sign-in stage, this branch does not require
                                // an activity to continue; the captured intent may be replaced by
                                // one from the next stage's error.
                                if (intentFromError != null) {
                                    if (!TextUtils.isEmpty(result.getString("Dsn"))) {
                                        signInParams.putString("Dsn", result.getString("Dsn"));
                                    }
                                    // Clearing result is what makes the service sign-in stage
                                    // below run.
                                    result = null;
                                } else {
                                    throw e; // not handled case.
                                }
                            }
                        }
                    }

                    // 2. No result yet: start by Service Client.
                    if (result == null) {
                        // The feature flag only chooses which AuthFlow start variant records this
                        // stage; the request sent is requestSignIn either way.
                        if (isFeatureAvailable()) {
                            authFlow.startAtByScDars();
                        } else {
                            authFlow.startAtBySc();
                        }

                        authFlow.sendStart();
                        result = getServiceClient().requestSignIn(signInParams);
                        authFlow.finish(result);

                        // 2.1. check error.
                        try {
                            verifyResponse(result);
                        } catch (SsoServerException e) {
                            // The error code is read from "9qz" with 0 as default; only the three
                            // listed codes keep the session, so any other code, including a
                            // missing one, makes clearSession run before the error is handled.
                            final int errCode = e.getExtras().getInt("9qz", 0);
                            if (errCode != -2147286937 && errCode != -2147282878 && errCode != -2147282818) {
                                clearSession(session); // try remove session.
                            }

                            // Go to next step.
                            intentFromError = (Intent) e.getExtras().getParcelable("intent");
                            // Moving to the intent stage needs both an intent from the error and a
                            // non-null activity, since launchAuthIntent is given that activity; if
                            // either is missing the error is rethrown to the outer catch.
                            if (intentFromError != null && activity != null) {
                                if (!TextUtils.isEmpty(result.getString("Dsn"))) {
                                    signInParams.putString("Dsn", result.getString("Dsn"));
                                }
                                result = null;
                            } else {
                                throw e; // not handled case.
                            }
                        }
                    }

                    // 3. Still no result: launch the intent from the error.
                    if (result == null) {
                        // Reached only with an intent captured from a service sign-in error and a
                        // non-null activity, because every other path either sets result or
                        // throws.
                        authFlow.startAuthorize();
                        authFlow.sendStart();
                        result = getServiceClient().launchAuthIntent(activity, intentFromError);
                        authFlow.finish(result);

                        // 3.1. check error.
                        verifyResponse(result);

                        // A "Dsn" saved from an earlier error keeps priority; this stage's value
                        // is used only when none was carried forward.
                        if (TextUtils.isEmpty(signInParams.getString("Dsn"))) {
                            signInParams.putString("Dsn", result.getString("Dsn"));
                        }

                        // A "3Rc" value in the launch result means a consent request is still
                        // needed; its response replaces result and must pass verifyResponse as
                        // well.
                        if (result.containsKey("3Rc")) {
                            authFlow.startAtByAc();

                            signInParams.putString("3Rc", result.getString("3Rc"));
                            authFlow.sendStart();
                            result = getServiceClient().requestConsent(signInParams);
                            authFlow.finish(result);
                            verifyResponse(result);
                        }
                    }

                    // 4. store
                    final String npsso = result.getString("pl1");
                    final String storedAdh = result.getString("adh");
                    // Whichever stage produced the final result, its "pl1" and "adh" values are
                    // persisted through storeSession together with the account, client, scope and
                    // secret flag used for the request.
                    storeSession(npsso, accountId, clientId, scopeString, clientSecretFlag, storedAdh);
                    return result;
                } catch (SsoServerException e) {
                    Logger.verboseWithThrowable("SsoSvc", "signIn.onExecute", e);
                    return handleServerError(e, activity);
                }
            }
        });
    }

    /**
     * Key order decides what options may override: "Z3v", "Pdw", "QVd" and "DRm" are written
     * before the options are copied in, so options containing "Pdw" replace the account name,
     * while "lFo", "uRs", "nzD", "RLN" and the create keys are written afterwards and always win.
     */
    private Bundle buildRequestBundle(final AccountAction action, final String accountId, final String clientId, final String redirectUrl,
                                      final String clientSecretFlag, final String scopeString, final String codeChallenge, final Bundle optionsBundle) {
        final Bundle signInParams = new Bundle();
        signInParams.putInt("Z3v", 2);
        signInParams.putString("Pdw", accountId);
        signInParams.putString("QVd", clientSecretFlag);
        // getTokenFromBundle reads the original options, so "DRm" is filled even if options is
        // null, and the copy below may still overwrite it.
        signInParams.putString("DRm", getTokenFromBundle(optionsBundle));

        // (Custom Bundle Data)
        if (optionsBundle != null) {
            signInParams.putAll(optionsBundle);
        }

        signInParams.putString("lFo", clientId);
        signInParams.putString("uRs", redirectUrl);
        signInParams.putString("nzD", codeChallenge);
        signInParams.putString("RLN", scopeString);

        // Only CREATE_ACCOUNT adds "AuF" and "8Fz"; SIGN_IN leaves both unset, or as the options
        // supplied them.
        switch (action) {
            case CREATE_ACCOUNT:
                signInParams.putString("AuF", "v3");
                signInParams.putString("8Fz", "create");
                break;
            default:
                break;
        }
        return signInParams;
    }

    /**
     * Runs with no callback and the default handler, so the outcome is only visible through the
     * session state change made in processResult.
     */
    private void handleReceiverEvent(final Context context, final Intent intent) {
        execute(new SsoAccountTask<Boolean>(getContext(), createBaseIntent(), null, resolveHandler(null), receiverSession) {

            // Broadcasts arriving after the session is Invalidated or Disposed fail validation and
            // do no further work.
            @Override
            protected void validate(final AccountSession session) {
                // check state.
                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalSelectorException();
                }
            }

            @Override
            protected Boolean processResult(final AccountSession session,
                                            final Boolean resultBoolean) {
                // A true result means the service's token changed or vanished. The old token is
                // captured before setCurrentToken(null), then the local client is cleared and the
                // SignedOut state carries "qOm" = true and the old token under "D7o"/"pl1" for
                // listeners.
                if (resultBoolean) {
                    final String oldAccessToken = getCurrentToken();
                    setCurrentToken(null);
                    getClient().clear();

                    final Bundle eventParams = new Bundle();
                    eventParams.putBoolean("qOm", true);

                    final Bundle data = new Bundle();
                    data.putString("pl1", oldAccessToken);
                    eventParams.putBundle("D7o", data);

                    session.setState(AccountState.SignedOut, eventParams);
                }

                return resultBoolean;
            }

            @Override
            protected Boolean processError(final AccountSession session, final Exception error) throws Exception {
                // Unlike the public operations, errors are not mapped but rethrown unchanged.
                throw error;
            }

            @Override
            protected Boolean doInBackground(final AccountSession session)
                    throws AuthenticatorException, OperationCanceledException, IOException {
                boolean resultBoolean = false;
                // Only a SignedIn session is checked; in any other state the task returns false
                // without contacting the service.
                if (AccountState.SignedIn.equals(session.getState())) {
                    final String action = intent.getAction();
                    if ("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED".equals(action)
                            || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED".equals(action)
                            || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED".equals(action)) {
                        // Compares the service's current authtoken with getCurrentToken: with a
                        // current token "A", a returned "A" gives false, "B" gives true, and an
                        // empty or missing token gives true; service errors give false, leaving
                        // the session as it is.
                        String authTokenAfter = null;
                        try {
                            final String accountId = getAccountName();
                            final Bundle signInParams = new Bundle();
                            // This request carries only "Pdw", without the "Z3v" version that the
                            // other requests add.
                            signInParams.putString("Pdw", accountId);
                            final Bundle result = getServiceClient().fetchToken(signInParams);
                            verifyResponse(result);
                            authTokenAfter = result.getString("authtoken");
                            if (TextUtils.isEmpty(authTokenAfter)) {
                                resultBoolean = true;
                            } else {
                                resultBoolean = !authTokenAfter.equals(getCurrentToken());
                            }
                        } catch (AuthException | SsoServerException e) {
                            resultBoolean = false;
                        }
                    }
                }

                return resultBoolean;
            }
        });
    }

    /**
     * Returns false for a null source, an empty key or value, or a missing or empty "3OC"
     * sub-bundle; otherwise compares the sub-bundle's string under key with value.
     */
    private static boolean matchesExtraValue(final Bundle source, final String key, final String value) {
        if (source == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return false;
        }

        final Bundle customData = source.getBundle("3OC");
        if (customData == null || customData.isEmpty()) {
            return false;
        } else {
            return value.equals(customData.getString(key));
        }
    }

    @Override
    public boolean isDeviceSupported() {
        return super.isDeviceSupported();
    }

    /**
     * Reports the capabilityVersion of the service app found by SsoInfoProvider, or null when no
     * service info is available, rather than the id passed to the constructor.
     */
    @Override
    public Integer getAccountId() throws AuthenticatorException2 {
        final SsoInfoProvider.SsoInfo ssoInfo = SsoInfoProvider.getServiceInfo(getContext());
        return ssoInfo != null ? Integer.valueOf(ssoInfo.capabilityVersion) : null;
    }

    @Override
    public void dispose() {
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the state check skips unregistering once the state reads Disposed.
        if (!AccountState.Disposed.equals(getState())) {
            getContext().unregisterReceiver(ssoReceiver);
        }

        super.dispose();
    }

    @Override
    public boolean login(final String username) {
        return super.login(username);
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(
            final Activity activity, final String accountType, final String accessToken, final String scopes, final String idName, final String idValue,
            final Bundle options, final AccountManagerCallback<Bundle> callback, final Handler handler)
            throws AccountException {

        // Arguments map positionally: accountType becomes clientId, accessToken redirectUrl,
        // scopes scopeString, idName codeChallenge and idValue clientSecretFlag; the stored-token
        // stage is skipped.
        return performAccountOperation(AccountAction.CREATE_ACCOUNT, true, activity, accountType, accessToken, scopes, idName, idValue, options, callback, handler);
    }

    @Override
    public AccountManagerFuture<Boolean> removeAccount(
            final Activity activity, final String accountType, final String accessToken, final AccountManagerCallback<Boolean> callback, final Handler handler)
            throws AccountException {

        checkNotInvalid();

        return execute(new SsoAccountTask<Boolean>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {

            @Override
            protected void validate(final AccountSession session)
                    throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                }

                // Both accessToken and accountType must be non-empty, since they become the "nzD"
                // and "lFo" entries of the sign-out request.
                if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accountType)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean processResult(final AccountSession session,
                                            final Boolean resultBoolean) {
                return resultBoolean;
            }

            @Override
            protected Boolean processError(final AccountSession session, final Exception error) throws Exception {
                // Errors become a false result when shouldRetry is false or the error is a
                // RetryableAuthException; any other error is rethrown to the task.
                if (!shouldRetry()) {
                    return false;
                }

                if (error instanceof RetryableAuthException) {
                    return false;
                }

                throw error;
            }

            @Override
            protected Boolean doInBackground(final AccountSession session) throws AuthException {
                final AuthFlow authFlow = getFlowController();

                final String accountId = getAccountName();
                final Bundle signInParams = new Bundle();
                signInParams.putInt("Z3v", 2);
                signInParams.putString("Pdw", accountId);

                signInParams.putString("lFo", accountType);
                signInParams.putString("nzD", accessToken);

                authFlow.signOut();
                authFlow.sendStart();
                Bundle result = getServiceClient().requestSignOut(signInParams);

                // Local state is cleared only when isSignedOutResult accepts the response: the
                // current token, client cache and session cookies are reset and the session moves
                // to SignedOut before finish is reported. The returned value is "booleanResult",
                // false when absent.
                if (AuthUrls.isSignedOutResult(result)) {
                    setCurrentToken(null);
                    getClient().clear();
                    getAccountStore().refreshSessionCookies(accountId);
                    session.setState(AccountState.SignedOut, null);
                }

                authFlow.finish(result);
                return result.getBoolean("booleanResult");
            }
        });
    }

    @Override
    public String getAccountName() {
        return super.getAccountName();
    }

    @Override
    public AccountManagerFuture<Bundle> fetchData(final String accessToken, final String scopes, final String idName, final String idValue, final String accountType, final Bundle options, final AccountManagerCallback<Bundle> callback, final Handler handler)
            throws AccountException {

        checkNotInvalid();

        // AccountInfo here takes accessToken, scopes, idValue and idName, and validate requires it
        // to be valid along with a non-empty accountType.
        final AccountInfo accountInfo = new AccountInfo(accessToken, scopes, idValue, idName);
        return execute(new SsoAccountTask<Bundle>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {
            @Override
            protected void validate(final AccountSession session)
                    throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                    // Unlike the other operations, a SignedOut session is also rejected, so data
                    // can only be fetched while a sign-in exists.
                    case SignedOut:
                        throw new IllegalStateException();
                }

                if (!accountInfo.isValid() || TextUtils.isEmpty(accountType)) {
                    throw new IllegalArgumentException();
                }

                final boolean homograph = matchesExtraValue(options, "access_type", "game");
                if (homograph) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            protected Bundle processResult(final AccountSession session,
                                           final Bundle resultBundle) {
                return ErrorMapper.mapSuccess(resultBundle);
            }

            @Override
            protected Bundle processError(final AccountSession session, final Exception error) throws Exception {
                return ErrorMapper.mapError(error);
            }

            @Override
            protected Bundle doInBackground(final AccountSession session)
                    throws AuthException, AuthenticatorException, OperationCanceledException, IOException {

                try {
                    final AuthFlow authFlow = getFlowController();
                    final String accountId = getAccountName();
                    final Bundle signInParams = new Bundle();
                    signInParams.putInt("Z3v", 2);
                    signInParams.putString("Pdw", accountId);

                    // (Custom Bundle Data)
                    if (options != null) {
                        // Options are copied before the fixed keys, so they can replace "Z3v" and
                        // "Pdw" but not "lFo", "uRs", "nzD", "RLN", "DRm" or "QVd", which are
                        // written below.
                        signInParams.putAll(options);
                    }

                    // A non-empty token found for the stored value selects the refresh request;
                    // otherwise result stays null and the service sign-in runs directly.
                    final String pl1 = getClient().getStoredToken(accountId);
                    final String adh = getClient().findToken(accountId, pl1, accessToken, idName, accountType);
                    signInParams.putString("lFo", accessToken);
                    signInParams.putString("uRs", scopes);
                    signInParams.putString("nzD", idValue);
                    signInParams.putString("RLN", idName);
                    signInParams.putString("DRm", getTokenFromBundle(options));
                    signInParams.putString("QVd", accountType);

                    Bundle result = null;
                    if (!TextUtils.isEmpty(adh)) {
                        // 1. Stored token found, start by RT.
                        authFlow.startAtByRt();
                        signInParams.putString("adh", adh);
                        signInParams.putString("pl1", pl1);

                        authFlow.sendStart();
                        result = getServiceClient().requestSession(signInParams);
                        authFlow.finish(result);

                        try {
                            verifyResponse(result);
                        } catch (SsoServerException e2) {
                            // 1.1. when not handled case.
                            if (!e2.getExtras().containsKey("intent")) {
                                throw e2; // not handled case.
                            }

                            if (!TextUtils.isEmpty(result.getString("Dsn"))) {
                                signInParams.putString("Dsn", result.getString("Dsn"));
                            }

                            result = null;
                        }
                    }

                    // 2. signIn by service client. (retry)
                    if (result == null) {
                        // The retry always records the plain service-client start, without the
                        // feature-dependent variant used in performAccountOperation; a failure
                        // here reaches the outer catch.
                        authFlow.startAtBySc();
                        authFlow.sendStart();
                        result = getServiceClient().requestSignIn(signInParams);
                        authFlow.finish(result);

                        // 2.1. check error.
                        verifyResponse(result);
                    }

                    // 3. store session
                    final String code = result.getString("pl1");
                    // The new "pl1" becomes the current token, the value handleReceiverEvent later
                    // compares with the service's authtoken.
                    setCurrentToken(code);
                    final String storedAdh = result.getString("adh");
                    getClient().saveSession(accountId, code, accessToken, idName, accountType, storedAdh);

                    return result;
                } catch (SsoServerException e) {
                    Logger.verboseWithThrowable("SsoSvc", "getAccessToken.onExecute", e);

                    // No activity is passed, so handleServerError gets null for this operation.
                    return handleServerError(e, null);
                }
            }
        });
    }

    @Override
    public AccountManagerFuture<Boolean> confirmCredentials(
            final TokenType tokenType, final String authorizationCode, final String url, final String scopes, final AccountManagerCallback<Boolean> callback, final Handler handler)
            throws AccountException {

        checkNotInvalid();

        final String accountId = getAccountName();
        final AccountInfo accountInfo = new AccountInfo(authorizationCode, "_", "_", url);
        return execute(new SsoAccountTask<Boolean>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {

            // A failed delete response is logged and reported as false instead of propagating;
            // otherwise "booleanResult" is returned, false when absent.
            private Boolean deleteSsoToken() throws AuthException {
                final String accountId = getAccountName();
                final Bundle signInParams = new Bundle();
                signInParams.putInt("Z3v", 2);
                signInParams.putString("Pdw", accountId);
                Bundle result2 = getServiceClient().requestDeleteToken(signInParams);

                try {
                    verifyResponse(result2);
                } catch (Exception e) {
                    Logger.verboseWithThrowable("SsoSvc", "deleteToken.onExecuteDeleteSsoToken", e);
                    return false;
                }

                return result2.getBoolean("booleanResult");
            }

            @Override
            protected void validate(final AccountSession session) throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException(session.getState().name());
                }

                if (!accountInfo.isValid() || TextUtils.isEmpty(scopes)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean processResult(final AccountSession session,
                                            final Boolean resultBoolean) {
                return resultBoolean;
            }

            @Override
            protected Boolean processError(final AccountSession session, final Exception error) throws Exception {
                if (!shouldRetry()) {
                    return false;
                }

                if (error instanceof RetryableAuthException) {
                    return false;
                }

                throw error;
            }

            @Override
            protected Boolean doInBackground(final AccountSession session) throws AuthException {
                // For REFRESH_TOKEN the client cache is cleared and the token looked up again; a
                // non-empty result means it survived clearing and raises AuthException, otherwise
                // true. SSO_TOKEN asks the service to delete its token, and any other type returns
                // false.
                if (TokenType.REFRESH_TOKEN == tokenType) {
                    getClient().clear();
                    final String rt = getClient().findToken(accountId, getCurrentToken(), authorizationCode, url, scopes);
                    // The token must be gone after clearing.
                    if (!TextUtils.isEmpty(rt)) {
                        throw new AuthException(-2146435071);
                    }
                    Logger.errorWithFormat("SsoSvc", "refreshToken is deleted.");

                    return true;
                } else if (TokenType.SSO_TOKEN == tokenType) {
                    return deleteSsoToken();
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> updateCredentials(
            final Activity activity, final String accessToken, final String idName, final String idValue, final String codeChallenge, final Bundle options,
            final AccountManagerCallback<Bundle> callback, final Handler handler, final boolean skipTokenRetrieval)
            throws AccountException {

        checkNotInvalid();

        final AccountInfo accountInfo = new AccountInfo(accessToken, null, idValue, idName);
        return execute(new SsoAccountTask<Bundle>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {

            @Override
            protected void validate(final AccountSession session)
                    throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                // 2. check state and arguments.
                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                }

                // Uses isValidForUpdate rather than isValid, and also requires a non-empty
                // codeChallenge, which is sent as "QVd".
                if (!accountInfo.isValidForUpdate() || TextUtils.isEmpty(codeChallenge)) {
                    throw new IllegalArgumentException();
                }

                final boolean homograph = matchesExtraValue(options, "access_type", "game");
                if (homograph) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            protected Bundle processResult(final AccountSession session,
                                           final Bundle resultBundle) {
                return ErrorMapper.mapSuccess(resultBundle);
            }

            @Override
            protected Bundle processError(final AccountSession session, final Exception error) throws Exception {
                return ErrorMapper.mapError(error);
            }

            @Override
            protected Bundle doInBackground(final AccountSession session)
                    throws AuthException, AuthenticatorException, OperationCanceledException, IOException {
                try {
                    final AuthFlow authFlow = getFlowController();

                    final String accountId = getAccountName();
                    final Bundle signInParams = new Bundle();
                    signInParams.putInt("Z3v", 2);
                    signInParams.putString("Pdw", accountId);

                    // "QVd" and "DRm" are written before the options copy, so options can replace
                    // them along with "Z3v" and "Pdw"; "lFo", "nzD" and "RLN" are written
                    // afterwards.
                    signInParams.putString("QVd", codeChallenge);
                    signInParams.putString("DRm", getTokenFromBundle(options));

                    // (Custom Bundle Data)
                    if (options != null) {
                        signInParams.putAll(options);
                    }

                    signInParams.putString("lFo", accessToken);
                    signInParams.putString("nzD", idValue);
                    signInParams.putString("RLN", idName);

                    // "zqq" is set only when skipping token retrieval; after an intent launch it
                    // is forced to false before the second update request.
                    if (skipTokenRetrieval) {
                        signInParams.putBoolean("zqq", true);
                    }

                    authFlow.startAcBySc();
                    authFlow.sendStart();
                    Bundle result = getServiceClient().requestUpdate(signInParams);
                    authFlow.finish(result);

                    Intent intentFromError = null;
                    try {
                        // 2. check error.
                        verifyResponse(result);
                    } catch (SsoServerException e1) {
                        // 3. Go to next step.
                        intentFromError = (Intent) e1.getExtras().getParcelable("intent");
                        // As in sign-in, continuing needs both an intent from the error and a
                        // non-null activity; otherwise the error goes to the outer catch.
                        if (intentFromError != null && activity != null) {
                            result = null;
                        } else {
                            throw e1; // not handled case.
                        }
                    }

                    // 4. Launch the intent from the error, then request again.
                    if (result == null) {
                        authFlow.startAuthorize();

                        // 4.1.
                        authFlow.sendStart();
                        // The launch result is kept in result2 so it can be verified, while the
                        // final result comes from the repeated requestUpdate below with the same
                        // parameters.
                        final Bundle result2 = getServiceClient().launchAuthIntent(activity, intentFromError);
                        authFlow.finish(result2);

                        // 4.2.
                        verifyResponse(result2);

                        // resume by AcBySc
                        authFlow.startAcBySc();

                        // 4.3.
                        signInParams.putBoolean("zqq", false);

                        // 4.4.
                        authFlow.sendStart();
                        result = getServiceClient().requestUpdate(signInParams);
                        authFlow.finish(result);

                        // 4.5. check error.
                        verifyResponse(result);
                    }

                    // A "3Rc" value is copied to "authtoken", so callers reading "authtoken"
                    // receive it; the original key stays in the bundle.
                    if (result.containsKey("3Rc")) {
                        result.putString("authtoken", result.getString("3Rc"));
                    }

                    return result;
                } catch (SsoServerException e) {
                    Logger.verboseWithThrowable("SsoSvc", "authorize.onExecute", e);
                    return handleServerError(e, activity);
                }
            }
        });
    }

    @Override
    public AccountType getProviderType() {
        return AccountType.SSO_SERVICE;
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthTokenInteractive(
            final boolean skipTokenRetrieval, final Activity activity, final String authorizationCode, final String url, final AccountManagerCallback<Bundle> callback, final Handler handler)
            throws AccountException {

        checkNotInvalid();

        return execute(new SsoAccountTask<Bundle>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {

            @Override
            protected void validate(final AccountSession session) throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                // 2. check state and arguments.
                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException();
                }

                if (TextUtils.isEmpty(authorizationCode) || TextUtils.isEmpty(url)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Bundle processResult(final AccountSession session,
                                           final Bundle resultBundle) {
                return resultBundle;
            }

            @Override
            protected Bundle processError(final AccountSession session, final Exception error) throws Exception {
                return ErrorMapper.mapError(error);
            }

            @Override
            protected Bundle doInBackground(final AccountSession session)
                    throws AuthException, AuthenticatorException, OperationCanceledException, IOException {
                final AuthFlow authFlow = getFlowController();

                // 1. Logout. start by Logout.
                final String accountId = getAccountName();

                final Bundle signInParams = new Bundle();
                signInParams.putInt("Z3v", 2);
                signInParams.putString("Pdw", accountId);
                signInParams.putString("lFo", authorizationCode);
                signInParams.putString("nzD", url);
                // Despite being a token request, this operation signs out: "yxT" forwards
                // skipTokenRetrieval to the service, and the same flag decides below whether local
                // state is cleared without confirmation.
                signInParams.putBoolean("yxT", skipTokenRetrieval);
                authFlow.signOut();

                // 1.1. Logout.
                authFlow.sendStart();
                final Bundle result2 = getServiceClient().requestSignOut(signInParams);

                // 1.2. If logout successful, release the token.
                final boolean confirmLogout = skipTokenRetrieval;
                // With skipTokenRetrieval true, the current token, client cache and cookies are
                // cleared and the session moves to SignedOut even when the service did not confirm
                // the sign-out.
                if (AuthUrls.isSignedOutResult(result2) || confirmLogout) {
                    setCurrentToken(null);
                    getClient().clear();
                    getAccountStore().refreshSessionCookies(accountId);

                    // 1.2.1. notify
                    session.setState(AccountState.SignedOut, null);
                }

                // 1.3. always call finish
                authFlow.finish(result2);

                // The response is verified only after local state has been changed, so an error
                // result still leaves the local sign-out in place; the error is then converted by
                // handleServerError with the activity.
                try {
                    // 1.4. check error.
                    verifyResponse(result2);
                    return result2;
                } catch (SsoServerException e) {
                    return handleServerError(e, activity);
                }
            }
        });
    }

    @Override
    public AccountManagerFuture<JSONObject> getUserProfile(
            final TokenType accountType, final String authorizationCode, final String url, final String scopes, final AccountManagerCallback<JSONObject> callback, final Handler handler)
            throws AccountException {

        checkNotInvalid();

        final String accountId = getAccountName();
        final AccountInfo accountInfo = new AccountInfo(authorizationCode, "_", "_", url);
        return execute(new SsoAccountTask<JSONObject>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {

            // Reads the service's stored "T8a" and "DaR" values and builds the profile JSON
            // through SessionCookies.loginResponse; a failed response is logged and yields null.
            private JSONObject fetchSsoProfile() throws AuthException, JSONException {
                final String accountId = getAccountName();
                final Bundle signInParams = new Bundle();
                signInParams.putInt("Z3v", 2);
                signInParams.putString("Pdw", accountId);
                Bundle result2 = getServiceClient().requestStoredToken(signInParams);

                try {
                    verifyResponse(result2);
                } catch (Exception e) {
                    Logger.verboseWithThrowable("SsoSvc", "getToken.onExecuteGetSsoToken", e);
                    return null;
                }

                final String ssoToken = result2.getString("T8a");
                final String deviceAccessToken = result2.getString("DaR");
                return SessionCookies.loginResponse(ssoToken, deviceAccessToken);
            }

            @Override
            protected void validate(final AccountSession session) throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                // 2. check state and arguments.
                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException(session.getState().name());
                }

                if (!accountInfo.isValid() || TextUtils.isEmpty(scopes)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected JSONObject processResult(final AccountSession session,
                                               final JSONObject resultJSONObject) {
                return resultJSONObject;
            }

            @Override
            protected JSONObject processError(final AccountSession session, final Exception error) throws Exception {
                if (!shouldRetry()) {
                    return null;
                }

                if (error instanceof RetryableAuthException) {
                    return null;
                }

                throw error;
            }

            @Override
            protected JSONObject doInBackground(final AccountSession session) throws AuthException, JSONException {
                // REFRESH_TOKEN requires an existing local token, otherwise AuthException, and
                // returns it wrapped by SessionCookies.authResponse; SSO_TOKEN queries the
                // service; any other type returns null.
                if (TokenType.REFRESH_TOKEN == accountType) {
                    final String rt = getClient().findToken(accountId, getCurrentToken(), authorizationCode, url, scopes);
                    if (TextUtils.isEmpty(rt)) {
                        throw new AuthException(-2146435071);
                    } else {
                        Logger.errorWithFormat("SsoSvc", "refreshToken is exist.");
                    }

                    return SessionCookies.authResponse(rt);
                } else if (TokenType.SSO_TOKEN == accountType) {
                    return fetchSsoProfile();
                }

                return null;
            }
        });
    }

    @Override
    public AccountManagerFuture<Boolean> hasFeatures(
            final TokenType tokenType, final String authorizationCode, final String url, final String scopes, final AccountManagerCallback<Boolean> callback, final Handler handler)
            throws AccountException {

        checkNotInvalid();

        final String accountId = getAccountName();
        final AccountInfo accountInfo = new AccountInfo(authorizationCode, "_", "_", url);
        return execute(new SsoAccountTask<Boolean>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {

            // True when the service response holds a "T8a" value at all; an empty string still
            // counts, and a failed response is logged and gives false.
            private Boolean checkStoredSso() throws AuthException {
                final String accountId = getAccountName();
                final Bundle signInParams = new Bundle();
                signInParams.putInt("Z3v", 2);
                signInParams.putString("Pdw", accountId);
                Bundle result2 = getServiceClient().requestStoredToken(signInParams);

                try {
                    verifyResponse(result2);
                } catch (Exception e) {
                    Logger.verboseWithThrowable("SsoSvc", "isExistToken.onExecuteIsExistSsoToken", e);
                    return false;
                }

                return result2.getString("T8a") != null;
            }

            @Override
            protected void validate(final AccountSession session) throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException(session.getState().name());
                }

                if (!accountInfo.isValid() || TextUtils.isEmpty(scopes)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean processResult(final AccountSession session,
                                            final Boolean resultBoolean) {
                return resultBoolean;
            }

            @Override
            protected Boolean processError(final AccountSession session, final Exception error) throws Exception {
                if (!shouldRetry()) {
                    return false;
                }

                if (error instanceof RetryableAuthException) {
                    return false;
                }

                throw error;
            }

            @Override
            protected Boolean doInBackground(final AccountSession session) throws AuthException {
                // For REFRESH_TOKEN a missing local token raises AuthException rather than
                // returning false; only SSO_TOKEN consults the service, and other types return
                // false.
                if (TokenType.REFRESH_TOKEN == tokenType) {
                    final String rt = getClient().findToken(accountId, getCurrentToken(), authorizationCode, url, scopes);
                    if (TextUtils.isEmpty(rt)) {
                        throw new AuthException(-2146435071);
                    } else {
                        Logger.errorWithFormat("SsoSvc", "refreshToken is exist.");
                    }

                    return true;
                } else if (TokenType.SSO_TOKEN == tokenType) {
                    return checkStoredSso();
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthTokenByFeatures(
            final boolean skipTokenRetrieval, final Activity activity, final String clientId, final String redirectUrl, final String scopeString,
            final String codeChallenge, final String clientSecretFlag, final Bundle options,
            final AccountManagerCallback<Bundle> callback, final Handler handler)
            throws AccountException {

        // Shares the flow with addAccount but as SIGN_IN, with the caller's skipTokenRetrieval, so
        // the stored-token refresh path may run.
        return performAccountOperation(AccountAction.SIGN_IN, skipTokenRetrieval, activity, clientId, redirectUrl, scopeString, codeChallenge, clientSecretFlag, options, callback, handler);
    }

    @Override
    public boolean setLoggingEnabled(final boolean firstFlag, final boolean secondFlag) {
        return super.setLoggingEnabled(firstFlag, secondFlag);
    }

    @Override
    public AccountManagerFuture<Bundle> migrate(
            final String sessionToken, final AccountManagerCallback<Bundle> callback, final Handler handler)
            throws AccountException {

        checkNotInvalid();

        return execute(new SsoAccountTask<Bundle>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {

            private void putCookies(final Bundle data, final Uri baseUri, final String accessToken, final Long expiresInSeconds) {
                // Leaves data untouched when the URI is null or the token empty, so the cookies
                // bundle written later may be empty.
                if (baseUri == null || TextUtils.isEmpty(accessToken)) {
                    return;
                }

                data.putAll(BundleUtils.mapToBundle(SessionCookies.buildCookieMap(baseUri, accessToken, expiresInSeconds, null, null)));
            }

            // Only a positive "l3g" counts as an expiry: 3600 gives 3600, while 0, a negative
            // value or a missing key give null.
            private Long parseExpiry(final Bundle npssoExpiryData) {
                if (npssoExpiryData == null || !npssoExpiryData.containsKey("l3g")) {
                    Logger.verbose("SsoSvc", "setSsoCookie: extractNpssoExpiresIn returned null.");
                    return null;
                }

                try {
                    final long expiresInSeconds = npssoExpiryData.getLong("l3g", -1L);
                    return expiresInSeconds > 0L ? expiresInSeconds : null;
                } catch (Exception e) {
                    Logger.verboseWithThrowable("SsoSvc", "setSsoCookie.extractNpssoExpiresIn", e);
                    return null;
                }
            }

            @Override
            protected void validate(final AccountSession session) throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                // 2. check state and arguments.
                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException(session.getState().name());
                }

                // The session token must yield a non-empty value from AuthUrls.extractNpsso, or
                // the migration is rejected before any request is sent.
                if (TextUtils.isEmpty(AuthUrls.extractNpsso(sessionToken))) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Bundle processResult(final AccountSession session,
                                           final Bundle resultBundle) {
                return ErrorMapper.mapSuccess(resultBundle);
            }

            @Override
            protected Bundle processError(final AccountSession session, final Exception error) throws Exception {
                return ErrorMapper.mapError(error);
            }

            @Override
            protected Bundle doInBackground(final AccountSession session) throws AuthException {
                final String accountId = getAccountName();
                final Uri baseUri = AuthUrls.buildAuthUri(accountId);
                final Bundle resolveExpiryParams = new Bundle();
                resolveExpiryParams.putInt("Z3v", 2);
                resolveExpiryParams.putString("Pdw", accountId);
                resolveExpiryParams.putString("5Kv", sessionToken);

                final Bundle npssoExpiryData = getServiceClient().requestNpssoExpiry(resolveExpiryParams);
                final Long npssoExpiresInSeconds = parseExpiry(npssoExpiryData);
                // Without a positive expiry the task stops with AuthException(1) before any cookie
                // is written or token stored.
                if (npssoExpiresInSeconds == null) {
                    throw new AuthException(1);
                }

                final Bundle cookiesData = new Bundle();
                putCookies(cookiesData, baseUri, sessionToken, npssoExpiresInSeconds);

                // Cookies go to the local account store before the service is told about the
                // token; a failed service store is only logged, and the result still reports
                // "booleanResult" true with the cookies under "XA2".
                SessionCookies.writeCookies(cookiesData, getAccountStore());

                final Bundle setStoredTokenParams = new Bundle();
                setStoredTokenParams.putInt("Z3v", 2);
                setStoredTokenParams.putString("Pdw", accountId);
                setStoredTokenParams.putString("5Kv", sessionToken);
                final Bundle setStoredTokenResult = getServiceClient().setStoredToken(setStoredTokenParams);
                if (setStoredTokenResult == null || !setStoredTokenResult.getBoolean("booleanResult", false)) {
                    Logger.fatal("SsoSvc", "setSsoCookie: setStoredSsoToken to service failed.");
                }

                final Bundle resultBundle = new Bundle();
                resultBundle.putBoolean("booleanResult", true);
                resultBundle.putBundle("XA2", cookiesData);
                return resultBundle;
            }
        });
    }

    /**
     * Mutates and returns the shared serviceIntent rather than a copy, writing the current
     * device-support and feature flags as "FeF" and "DaR".
     */
    protected Intent createBaseIntent() {
        serviceIntent.putExtra("FeF", isDeviceSupported());
        serviceIntent.putExtra("DaR", isFeatureAvailable());
        return serviceIntent;
    }

    @Override
    public boolean isFeatureAvailable() {
        return super.isFeatureAvailable();
    }

    @Override
    public AccountManagerFuture<Bundle> fetchUserInfo(final AccountManagerCallback<Bundle> callback, final Handler handler)
            throws AccountException {

        checkNotInvalid();

        return execute(new SsoAccountTask<Bundle>(getContext(), createBaseIntent(), callback, resolveHandler(handler), receiverSession) {

            @Override
            protected void validate(final AccountSession session) throws AuthException {
                final SdkInitializer initializer = SdkInitializer.getInstance();
                initializer.ensureInitialized(); // 1. Ensure SDK is fully initialized.

                switch (session.getState()) {
                    case Invalidated:
                    case Disposed:
                        throw new IllegalStateException(session.getState().name());
                }
            }

            @Override
            protected Bundle processResult(final AccountSession session,
                                           final Bundle resultBundle) {
                return resultBundle;
            }

            @Override
            protected Bundle processError(final AccountSession session, final Exception error) throws Exception {
                return ErrorMapper.mapError(error);
            }

            @Override
            protected Bundle doInBackground(final AccountSession session) throws AuthException {
                final String accountId = getAccountName();
                final Bundle signInParams = new Bundle();
                signInParams.putInt("Z3v", 2);
                signInParams.putString("Pdw", accountId);
                // This response is not passed through verifyResponse; an empty "T8a" alone decides
                // failure with AuthException.
                final Bundle result = getServiceClient().requestStoredToken(signInParams);
                final String npsso = result.getString("T8a");
                final String dars = result.getString("DaR");

                if (TextUtils.isEmpty(npsso)) {
                    throw new AuthException(-2146435071);
                } else {
                    final String npssoCookie = "npsso=" + npsso;
                    // With "T8a" = "x" and "DaR" = "y" the cookie string is "npsso=x; dars=y";
                    // with an empty "DaR" it is just "npsso=x".
                    String cookieString = !TextUtils.isEmpty(dars) ? npssoCookie + "; dars=" + dars : npssoCookie;

                    final Bundle paramsExpiry = new Bundle();
                    paramsExpiry.putInt("Z3v", 2);
                    paramsExpiry.putString("Pdw", accountId);
                    paramsExpiry.putString("5Kv", cookieString);
                    final Bundle result2 = getServiceClient().requestNpssoExpiry(paramsExpiry);

                    final long timeGap;
                    // "l3g" is treated here as an absolute time in milliseconds: a value of now +
                    // 60000 gives "K8h" = 60000, a past value gives 0, and a missing or negative
                    // value also gives 0.
                    final long expiry = result2.getLong("l3g", -1L);
                    if (result2.containsKey("l3g") && expiry >= 0L) {
                        final long expiration = expiry;
                        final long currentTime = System.currentTimeMillis();
                        timeGap = Math.max(0L, expiration - currentTime);
                    } else {
                        timeGap = 0L;
                    }

                    // Remaining time until expiry, never negative.
                    result2.putLong("K8h", timeGap);

                    // Returns the expiry response itself, with "K8h" added, rather than the
                    // stored-token response.
                    return result2;
                }
            }
        });
    }

}
