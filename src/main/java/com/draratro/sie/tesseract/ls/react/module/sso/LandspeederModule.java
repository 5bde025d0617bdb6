/*
 * Bridges JavaScript calls to the SSO library. Each React method gets the shared Authenticator
 * from getSsoClientManager, starts a library call and settles its promise from a callback, turning
 * failures into a code and message through LandspeederResponseUtils. Sign-in results, live or from
 * the pre-boot cache, go through SsoStateManager, so a success clears stored external-account
 * events. A failed result carrying one specific error code also clears the library's local data.
 * Teardown disposes the Authenticator and stops JS analytics dispatch, and initialize turns that
 * dispatch on. setEnv only changes the login environment if it is called before the next manager
 * is built.
 */
package com.draratro.sie.tesseract.ls.react.module.sso;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.tesseract.ls.client.SsoStateManager;
import com.draratro.sie.tesseract.ls.react.module.sso.events.LsAnalyticsEventDispatcher;
import com.draratro.sie.tesseract.persistent.NativeFetchCacheInfo;
import com.draratro.sie.react.util.LogUtils;
import com.draratro.sie.tesseract.util.SystemWebViewUtilModule;

import auth.ui.AccountInfo;
import auth.ui.AccountType;
import auth.ui.Authenticator;
import auth.ui.ConfigRegistry;
import auth.ui.InsufficientCapabilityException;
import auth.ui.NoDelegateException;
import auth.ui.PermissionException;
import auth.ui.ResultCallback;
import auth.ui.SsoServiceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import sso.SsoCallbackWrapper;
import sso.SsoManager;

/**
 * React Native bridge exposing SSO operations as "Landspeeder". A single Authenticator is
 * created lazily, reused, and rebuilt only after it has been disposed.
 */
public class LandspeederModule extends ReactContextBaseJavaModule implements
        LifecycleEventListener {

    private static final String TAG = "LandspeederModule";

    private static final String NAME = "Landspeeder";

    private final LandspeederClientContext mLandspeederClientContext;

    /**
     * Static reference to the most recently constructed module, used to remove an older instance
     * from this context's lifecycle listeners.
     */
    private static LandspeederModule sModule;

    private final List<AccountInfo> mSsoSpecList;

    /**
     * Null until first needed and again after disposal; only getSsoClientManager assigns a new
     * instance.
     */
    private Authenticator mManager = null;

    /**
     * Read only when a new Authenticator is built, so changing it does not affect a manager that
     * already exists.
     */
    private String mEnv = "e1-np";

    /**
     * Handed to the SSO delegate; passes external SSO results on to the client context when one
     * was supplied.
     */
    private final ResultCallback mOnExternalSsoEventListener =
            new ResultCallback() {
                @Override
                public void onResult(Authenticator.ResultType eventType, Bundle eventData) {
                    if (mLandspeederClientContext != null) {
                        mLandspeederClientContext.onResult(eventType, eventData);
                    }
                }
            };

    public LandspeederModule(
            ReactApplicationContext reactContext,
            LandspeederClientContext landspeederClientContext) {
        super(reactContext);

        mLandspeederClientContext = landspeederClientContext;

        // Registers the handler and config before any React method can create an Authenticator.
        initClientModules();

        mSsoSpecList = new ArrayList<>();
        mSsoSpecList.add(new AccountInfo(AccountType.SSO_SERVICE));

        reactContext.addLifecycleEventListener(this);

        // Removes the previous module instance from this context's lifecycle listeners, so it
        // stops receiving host callbacks from it.
        if (sModule != null) {
            reactContext.removeLifecycleEventListener(sModule);
        }
        reactContext.addLifecycleEventListener(this);
        sModule = this;
    }

    private void initClientModules() {
        // With no client context nothing is registered, and the library keeps whatever handler and
        // configs it already has.
        if (mLandspeederClientContext == null) {
            return;
        }

        Authenticator.setResultHandler(mLandspeederClientContext.getLogger());

        SsoServiceConfig attribute = mLandspeederClientContext.getSsoClientAttribute();
        if (attribute != null) {
            ConfigRegistry.register(attribute);
        }
    }

    private Authenticator getSsoClientManager() throws InsufficientCapabilityException,
            NoDelegateException, PermissionException {
        // The delegate is built with the current Activity, which may be null, and logs in to mEnv
        // at once. If building throws, mManager stays null, the exception reaches the caller's
        // catch, and the next call tries again.
        if (mManager == null) {
            mManager = new Authenticator(new SsoManager().createSsoDelegate(getCurrentActivity(),
                    new SsoCallbackWrapper(mOnExternalSsoEventListener, null), mSsoSpecList));
            mManager.getDelegate().login(mEnv);
        }
        return mManager;
    }

    private void disposeSsoClientManager() {
        // The null check turns a second disposal, from onHostDestroy and then
        // onCatalystInstanceDestroy, into a no-op.
        if (mManager != null) {
            mManager.dispose();
            mManager = null;
        }
    }

    private LandspeederErrorInfo createInvalidWebViewErrorInfo() {
        // Builds an error bundle with a fixed code and the system WebView app name, then converts
        // it the same way as a library result bundle.
        Bundle errorBundle = new Bundle();
        errorBundle.putInt("9qz", 1879048193);
        errorBundle.putString(
                "webViewName",
                SystemWebViewUtilModule.getWebViewAppName(getReactApplicationContext())
        );
        return LandspeederResponseUtils.createErrorInfo(errorBundle);
    }

    /**
     * Clears the SSO client cache when the result reports that the account was not found.
     */
    private boolean handleAccountWasNotFoundError(
            Authenticator ssoClientManager,
            Bundle errorBundle) {
        // getInt alone would return 0 for a missing key, so checking the key first keeps bundles
        // without it out of this branch.
        if (!errorBundle.containsKey("Lqz")) {
            return false;
        }
        int errorCode = errorBundle.getInt("Lqz");
        // Any other code leaves local data alone; both callers ignore the boolean and still reject
        // with the original error.
        if (errorCode != 4167) {
            return false;
        }
        SsoManager.clearLocalData(getReactApplicationContext());
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> map = new HashMap<String, Object>();

        // These numbers match the values SsoStateManager.validateSsoState returns, so JS can
        // compare results against these names.
        map.put("SSO_VALIDATION_STATE_VALID", 0);
        map.put("SSO_VALIDATION_STATE_ACCOUNT_MISMATCH", 1);
        map.put("SSO_VALIDATION_STATE_ACCOUNT_REMOVED", 2);

        map.put("BI_TYPE_AA_STATE", "LSAAState");
        map.put("BI_TYPE_AA_ACTION", "LSAAAction");
        return map;
    }

    /**
     * {@link Promise#resolve} Strings[]
     */
    @ReactMethod
    public void getRequiredRuntimePermissions(Promise promise) {
        try {
            // Asks the library which runtime permissions the spec list needs for the current
            // Activity; any exception rejects with the converted code and message plus the cause.
            Set<String> set
                    = SsoManager.getRequiredPermissions(getCurrentActivity(),
                    mSsoSpecList, false);
            WritableArray runtimePermissionArray = Arguments.createArray();
            for (String s : set) {
                runtimePermissionArray.pushString(s);
            }
            promise.resolve(runtimePermissionArray);

        } catch (Exception e) {
            LandspeederErrorInfo errorInfo = LandspeederResponseUtils.createErrorInfo(e);
            promise.reject(errorInfo.getCode(), errorInfo.getMessage(), e);
        }
    }

    @ReactMethod
    public void setEnv(String env) {
        // Not checked; it only takes effect when the next Authenticator is created, because an
        // existing one has already logged in.
        mEnv = env;
    }

    /**
     * {@link Promise#resolve} DuidResult
     */
    @ReactMethod
    public void getDuid(Promise promise) {
        try {
            // Creates the Authenticator and logs it in first if none exists yet.
            String duid = getSsoClientManager().getDuid();

            WritableMap result = Arguments.createMap();
            result.putString("duid", duid);

            promise.resolve(result);
        } catch (Exception e) {
            LandspeederErrorInfo errorInfo = LandspeederResponseUtils.createErrorInfo(e);
            promise.reject(errorInfo.getCode(), errorInfo.getMessage());
        }
    }

    /**
     * {@link Promise#resolve} SessionResult
     * <p>
     * client_id, client_secret, scope, redirect_uri, duid and api_args are ignored;
     * only the cached background sign-in result is returned
     */
    @ReactMethod
    public void getAccessToken(
            String client_id,
            String client_secret,
            String scope,
            String redirect_uri,
            String duid,
            ReadableMap api_args,
            boolean background,
            Promise promise
    ) {
        LogUtils.d(TAG, "[NativeFetch][PreBoot] getAccessToken");

        // Only background mode is served. With background false the promise is rejected.
        if (!background) {
            LandspeederErrorInfo errorInfo = LandspeederResponseUtils.createErrorInfo(new UnsupportedOperationException(
                    "network request by getAccessToken is not implemented"));
            promise.reject(errorInfo.getCode(), errorInfo.getMessage());
            return;
        }

        Callable<WritableMap> callable = new Callable<WritableMap>() {
            @Override
            public WritableMap call() throws Exception {
                // Reads the cached pre-boot sign-in bundle; anything thrown inside call() leaves
                // it, and the async task reports it.
                Bundle resultBundle = NativeFetchCacheInfo.INSTANCE.getCacheOrPlainException(
                        "KEY_PRE_BOOT_BACKGROUND_SIGNIN_CACHE");

                // With no cached bundle the promise resolves with an empty map instead of
                // rejecting.
                if (resultBundle != null) {

                    // Sent before the success check, so a successful cached result also clears
                    // stored external-account events.
                    SsoStateManager.getInstance()
                            .dispatchSignInResult(getReactApplicationContext(), resultBundle);

                    boolean isSuccessful = resultBundle.getBoolean(
                            AccountManager.KEY_BOOLEAN_RESULT, false);
                    if (!isSuccessful) {
                        // This is the only place on this path where an Authenticator can be
                        // created, and only for a failed cached result; the bundle is then thrown
                        // as a LandspeederErrorInfo.
                        handleAccountWasNotFoundError(getSsoClientManager(), resultBundle);
                        throw LandspeederResponseUtils.createErrorInfo(resultBundle);
                    }

                    WritableMap result = LandspeederResponseUtils.createSessionResult(resultBundle);
                    return result;
                } else {
                    return Arguments.createMap();
                }
            }
        };

        ReactMethodLandspeederAsyncTask task = new ReactMethodLandspeederAsyncTask(callable);
        task.setTimeLimit(61 * 1000);
        task.execute(promise);
    }

    /**
     * {@link Promise#resolve} SessionResult
     * <p>
     * {@link Promise#reject} ErrorInfo
     *
     * @param useWebView : if false, run background process. otherwise, use sign-in Activity
     *                   interface
     */
    @ReactMethod
    public void signIn(
            String client_id,
            String client_secret,
            String scope,
            String redirect_uri,
            String duid,
            ReadableMap api_args,
            Boolean useWebView,
            final Promise promise
    ) {
        LogUtils.d(TAG, "[NativeFetch] signIn");
        try {
            // useWebView is a boxed Boolean, so a null from JS throws on unboxing and ends in the
            // outer catch. An invalid WebView rejects before any Authenticator is built.
            if (useWebView && !SystemWebViewUtilModule.isWebViewValid(getReactApplicationContext())) {
                LandspeederErrorInfo errorInfo = createInvalidWebViewErrorInfo();
                promise.reject(errorInfo.getCode(), errorInfo.getMessage());
                return;
            }

            final Authenticator manager = getSsoClientManager();

            Bundle customParameters = null;
            // Non-empty JS arguments are nested under one fixed key; empty or absent arguments
            // send null custom parameters.
            Bundle customParametersFromJs = Arguments.toBundle(api_args);
            if (customParametersFromJs != null && !customParametersFromJs.isEmpty()) {
                customParameters = new Bundle();
                customParameters.putBundle("3OC", customParametersFromJs);
            }
            // Passes a null Activity when useWebView is false. The callback settles the promise
            // once the library finishes.
            manager.signIn(
                    false,
                    useWebView ? getCurrentActivity() : null,
                    client_id,
                    client_secret,
                    scope,
                    redirect_uri,
                    duid,
                    customParameters,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                // getResult may throw, and that exception, like any later one,
                                // rejects with the cause attached.
                                Bundle resultBundle = future.getResult();

                                // Same order as the cached path: stored state is updated before
                                // the result is checked.
                                SsoStateManager.getInstance()
                                        .dispatchSignInResult(
                                                getReactApplicationContext(),
                                                resultBundle);

                                boolean isSuccessful = resultBundle.getBoolean(
                                        AccountManager.KEY_BOOLEAN_RESULT, false);
                                if (!isSuccessful) {
                                    // Uses the manager captured before the call rather than
                                    // looking it up again.
                                    handleAccountWasNotFoundError(manager, resultBundle);
                                    LandspeederErrorInfo errorInfo =
                                            LandspeederResponseUtils.createErrorInfo(resultBundle);
                                    promise.reject(errorInfo.getCode(), errorInfo.getMessage());
                                    return;
                                }

                                WritableMap result
                                        = LandspeederResponseUtils.createSessionResult(resultBundle);
                                promise.resolve(result);

                            } catch (Exception e) {
                                LandspeederErrorInfo errorInfo =
                                        LandspeederResponseUtils.createErrorInfo(e);
                                promise.reject(errorInfo.getCode(), errorInfo.getMessage(), e);
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            LandspeederErrorInfo errorInfo = LandspeederResponseUtils.createErrorInfo(e);
            promise.reject(errorInfo.getCode(), errorInfo.getMessage(), e);
        }
    }

    /**
     * {@link Promise#resolve} SignOutResult
     * <p>
     * {@link Promise#reject} ErrorInfo
     */
    @ReactMethod
    public void signOut(
            String userId,
            String serviceId,
            Boolean isInvalidCache,
            final Promise promise
    ) {
        try {
            // The manager is built, and may log in, even when the cache branch below disposes it
            // straight away.
            Authenticator manager = getSsoClientManager();

            // Boolean.TRUE.equals treats a null from JS as false, so only an explicit true takes
            // the local-clear branch.
            if (Boolean.TRUE.equals(isInvalidCache)) {
                // First the stored event is reset, then local data is cleared, then the manager is
                // disposed so the next call builds a new one. The promise resolves as success
                // without calling the library's sign-out.
                SsoStateManager.getInstance().dispatchSignOutResult(getReactApplicationContext(), true);

                SsoManager.clearLocalData(getReactApplicationContext());

                disposeSsoClientManager();

                // simulate signOut() result
                WritableMap signOutResult
                        = LandspeederResponseUtils.createSignOutResult(true);
                promise.resolve(signOutResult);
                return;
            }

            manager.legacySignOut(
                    getCurrentActivity(),
                    userId,
                    serviceId,
                    new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                // A null Boolean from the future throws on unboxing and is
                                // reported through the catch below.
                                boolean isSuccessful = future.getResult().booleanValue();

                                SsoStateManager.getInstance().dispatchSignOutResult(getReactApplicationContext(), isSuccessful);

                                if (!isSuccessful) {
                                    // A plain Exception with no message goes through
                                    // createErrorInfo like any other failure, after the state
                                    // dispatch above.
                                    throw new Exception();
                                }
                                WritableMap signOutResult
                                        = LandspeederResponseUtils.createSignOutResult(isSuccessful);
                                promise.resolve(signOutResult);
                            } catch (Exception e) {
                                LandspeederErrorInfo errorInfo
                                        = LandspeederResponseUtils.createErrorInfo(e);
                                promise.reject(errorInfo.getCode(), errorInfo.getMessage(), e);
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            LandspeederErrorInfo errorInfo = LandspeederResponseUtils.createErrorInfo(e);
            promise.reject(errorInfo.getCode(), errorInfo.getMessage(), e);
        }
    }

    /**
     * {@link Promise#resolve} SsoValidationResult
     */
    @ReactMethod
    public void validateSsoState(Promise promise) {
        // Resolves straight away with the mapped persisted state and does not use the
        // Authenticator.
        promise.resolve(
                LandspeederResponseUtils.createSsoValidationResult(
                        SsoStateManager.getInstance().validateSsoState(getReactApplicationContext())
                )
        );
    }

    @Override
    public void onHostResume() {
        // do nothing
    }

    @Override
    public void onHostPause() {
        // do nothing
    }

    @Override
    public void onHostDestroy() {
        // Disposal is null-guarded, so it does not matter which of the two teardown callbacks runs
        // first.
        disposeSsoClientManager();

        LsAnalyticsEventDispatcher.INSTANCE.disableJsDispatch();
    }

    @Override
    public void onCatalystInstanceDestroy() {
        disposeSsoClientManager();

        LsAnalyticsEventDispatcher.INSTANCE.disableJsDispatch();
    }

    @Override
    public void initialize() {
        final ReactApplicationContext context = getReactApplicationContext();

        // Turns on JS dispatch for the analytics events that the SSO config's listener forwards;
        // both teardown callbacks turn it off again.
        LsAnalyticsEventDispatcher.INSTANCE.enableJsDispatch(context);
    }
}
