/*
 * Exposes authentication operations to React Native JavaScript as promise-based methods under the
 * module name "Landspeeder". Each method gets an Authenticator from AuthenticatorFactory using the
 * application context and the required AuthConfig, and turns JS maps into an extras Bundle. It
 * then calls the authenticator asynchronously with an AccountManagerCallback, which either
 * resolves the promise with a map built by AuthResults or rejects it with a ServiceException code
 * and message. Successful sign-in, token and cookie calls clear the AccountEventStore state, so
 * validateSsoState reports valid again. An account-not-found failure also clears local SSO data.
 * initialize, startAnalyticsEventDispatch and invalidate drive the shared PendingEvents instance
 * across the module's life.
 */
package com.draratro.sie.mps.rn.account.ls.module;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NoSuchKeyException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UnexpectedNativeTypeException;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import app.events.PendingEvents;
import app.events.ServiceException;
import auth.AuthConfig;
import auth.factory.AuthenticatorFactory;
import auth.ui.Authenticator;
import sso.SsoManager;
import auth.ui.InsufficientCapabilityException;
import auth.ui.NoDelegateException;
import auth.ui.PermissionException;
import auth.ui.TokenType;

import com.draratro.sie.mps.rn.account.ls.client.AccountEventStore;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class LandspeederModule extends ReactContextBaseJavaModule {

    private static final String TAG = "LandspeederModule";
    /**
     * Returned by getName; the JavaScript side finds the module under this name.
     */
    private static final String NAME = "Landspeeder";
    private static final String BUNDLE_KEY_DUID = "duid";

    /**
     * Passed to AuthenticatorFactory on every call and to SsoManager when collecting required
     * permissions; the constructor guarantees it is non-null.
     */
    private final AuthConfig mContext;

    public LandspeederModule(ReactApplicationContext reactContext, AuthConfig context) {
        super(reactContext);
        // Fails at construction, so no method ever runs with a missing configuration.
        if (context == null) {
            throw new IllegalArgumentException("LandspeederClientContext instance is mandatory.");
        }
        mContext = context;
    }

    /**
     * Package-level entry used by the callbacks. It returns true only when local data was cleared,
     * and every caller here ignores that result.
     */
    static boolean handleAccountNotFound(final ReactApplicationContext context,
                                         final Authenticator authenticator, final Bundle errBundle) {
        return handleAccountWasNotFoundError(context, authenticator, errBundle);
    }

    /**
     * Splits "duid" out of both maps into one string entry. For example, a query of {duid:"a",
     * x:"1"} and a header of {duid:"b"} give "3OC"={x:"1"}, "k0m"={} and "DRm"="a". The query duid
     * wins over the header duid. A header holding only duid still adds an empty "k0m" bundle,
     * because the emptiness check runs before the key is removed. Null or empty maps add nothing.
     */
    private static Bundle createExtraQueryBundle(ReadableMap queryMap, ReadableMap headerMap) {
        Bundle res = new Bundle();

        String duid = "";
        Bundle queryBundle = Arguments.toBundle(queryMap);
        if (queryBundle != null && !queryBundle.isEmpty()) {
            if (queryBundle.containsKey("duid")) {
                duid = queryBundle.getString("duid");
                queryBundle.remove("duid");
            }
            res.putBundle("3OC", queryBundle);
        }
        String duid2 = "";
        Bundle headerBundle = Arguments.toBundle(headerMap);
        if (headerBundle != null && !headerBundle.isEmpty()) {
            if (headerBundle.containsKey("duid")) {
                duid2 = headerBundle.getString("duid");
                headerBundle.remove("duid");
            }
            res.putBundle("k0m", headerBundle);
        }

        // Takes the query duid if it is non-empty, otherwise the header duid, otherwise an empty
        // string, which then adds no entry.
        String temp = !TextUtils.isEmpty(duid) ? duid : (!TextUtils.isEmpty(duid2) ? duid2 : "");
        if (!TextUtils.isEmpty(temp)) {
            res.putString("DRm", temp);
        }

        // Returns null rather than an empty Bundle when neither map contributed anything, so
        // callers pass null extras to the authenticator.
        return res.isEmpty() ? null : res;
    }

    /**
     * Called from invalidate, from signOut with clearAll, and from resetInstance before that
     * method asks the factory for a new instance.
     */
    private void disposeSsoClientManager() {
        AuthenticatorFactory.dispose();
    }

    /**
     * Yields defaultValue when options is null, when the key is missing or null, or when reading
     * it as a boolean throws; those exceptions are swallowed.
     */
    private static boolean getBool(ReadableMap options, String key, boolean defaultValue) {
        boolean res = defaultValue;

        if (options != null) {
            if (options.hasKey(key) && !options.isNull(key)) {
                try {
                    res = options.getBoolean(key);
                } catch (NoSuchKeyException ignored) {
                } catch (UnexpectedNativeTypeException ignored) {
                }
            }
        }

        return res;
    }

    /**
     * Each call goes through the factory, and none is cached here. Its three checked exceptions
     * reach each caller's catch and become promise rejections.
     */
    private Authenticator getSsoClientManager() throws InsufficientCapabilityException, PermissionException, NoDelegateException {
        return AuthenticatorFactory.getInstance(getReactApplicationContext(), mContext);
    }

    /**
     * Used only by resetInstance, which passes the partnerId argument as the SSO type.
     */
    private Authenticator getSsoClientManagerWithSsoType(final String ssoType)
    throws InsufficientCapabilityException, PermissionException, NoDelegateException {
        return AuthenticatorFactory.getInstanceWithSsoType(getReactApplicationContext(), mContext, ssoType);
    }

    /**
     * Maps the two known strings to enum values; any other string, including null, gives null,
     * which getToken passes on as is.
     */
    private static TokenType getTokenType(String tokenType) {
        if (Objects.equals(tokenType, "refresh_token")) {
            return TokenType.REFRESH_TOKEN;
        } else if (Objects.equals(tokenType, "sso_token")) {
            return TokenType.SSO_TOKEN;
        } else {
            return null;
        }
    }

    /**
     * Package-level wrappers so the anonymous callbacks can reach the private overloads of
     * setErrorInfoToPromiseReject.
     */
    static void rejectWithBundleError(Bundle result, Promise promise) {
        setErrorInfoToPromiseReject(result, promise);
    }
    static void rejectWithException(Exception e, Promise promise) {
        setErrorInfoToPromiseReject(e, promise);
    }
    /**
     * Acts only when the result holds an int under "Lqz" equal to 4167; it then clears local SSO
     * data and returns true. The containsKey check comes first, so a missing key returns false
     * instead of reading getInt's default.
     */
    private static boolean handleAccountWasNotFoundError(ReactApplicationContext context,
                                                  Authenticator authenticator, Bundle result) {
        if (!result.containsKey("Lqz"))
            return false;

        if (result.getInt("Lqz") != 4167)
            return false;

        SsoManager.clearLocalData(context);

        return true;
    }

    /**
     * Shared by createAccount (useDialog and showUi true) and signIn (useDialog false, showUi from
     * the caller). checkChrome, showUi and useDialog are unboxed here, so a null value throws
     * inside the try and ends in a rejection.
     */
    private void requestAuth(String clientId, String clientSecret, String scope, String redirectUri, String partnerId, ReadableMap extraQueryMap, ReadableMap extraHeaderMap, Boolean checkChrome, Boolean showUi, Boolean useDialog, final Promise promise) {
        try {
            final ReactApplicationContext context = getReactApplicationContext();
            if (checkChrome) {
                // When the checker reports an error, the promise is rejected with that code and
                // message, and no authenticator call is made.
                ServiceException validationError = new ChromeVersionChecker(context).getChromeError();
                if (validationError != null) {
                    promise.reject(validationError.getCode(), validationError.getMessage());
                    return;
                }
            }
            final Authenticator authenticator = getSsoClientManager();
            Bundle extras = createExtraQueryBundle(extraQueryMap, extraHeaderMap);
            // On success, clears the stored account event before resolving with
            // AuthResults.signInMap. On failure, clears local data if the account was not found,
            // then rejects with the bundle's error. Exceptions from getResult are rejected too.
            AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle result = future.getResult();
                        boolean success = result.getBoolean("booleanResult", false);
                        if (success) {
                            AccountEventStore.getInstance().clearStoredEvent(context);
                            WritableMap map = AuthResults.signInMap(result);
                            promise.resolve(map);
                        } else {
                            LandspeederModule.handleAccountNotFound(context, authenticator,result);
                            LandspeederModule.rejectWithBundleError(result, promise);
                        }
                    } catch (Exception e) {
                        LandspeederModule.rejectWithException(e, promise);
                    }
                }
            };

            // The current activity is passed only when checkChrome is true; otherwise the
            // authenticator receives a null activity.
            Activity currentActivity = null;
            if (useDialog) {
                if (checkChrome) {
                    currentActivity = getCurrentActivity();
                }
                authenticator.createAccount(currentActivity, clientId, clientSecret, scope, redirectUri, partnerId, extras, callback, null);
            } else {
                if (checkChrome) {
                    currentActivity = getCurrentActivity();
                }
                authenticator.signIn(showUi, currentActivity, clientId, clientSecret, scope, redirectUri, partnerId, extras, callback, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Together with removeListeners, gives JavaScript event-emitter calls a target; both keep no
     * state.
     */
    @ReactMethod
    public void addListener(String eventName) {
        // no-op
    }

    /**
     * Unlike requestAuth, always passes the current activity. On success it resolves with
     * AuthResults.authCodeMap instead of the sign-in map.
     */
    @ReactMethod
    public void authorize(
            String clientId, String clientSecret, String scope, String redirectUri,
            ReadableMap extraQueryMap,
            ReadableMap extraHeaderMap,
            final Promise promise) {
        try {
            final ReactApplicationContext context = getReactApplicationContext();
            final Authenticator authenticator = getSsoClientManager();
            // Both the query map and the header map feed the extras here. The token and existence
            // methods below pass only header data.
            Bundle extras = createExtraQueryBundle(extraQueryMap, extraHeaderMap);
            authenticator.authorize(getCurrentActivity(),
                    clientId, clientSecret, scope, redirectUri, extras, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                Bundle result = future.getResult();
                                boolean success = result.getBoolean("booleanResult", false);
                                if (success) {
                                    AccountEventStore.getInstance().clearStoredEvent(context);
                                    WritableMap map = AuthResults.authCodeMap(result);
                                    promise.resolve(map);
                                } else {
                                    LandspeederModule.handleAccountNotFound(context, authenticator,result);
                                    LandspeederModule.rejectWithBundleError(result, promise);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LandspeederModule.rejectWithException(e, promise);
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    @ReactMethod
    public void createAccount(String clientId, String clientSecret, String scope, String redirectUri, String partnerId, ReadableMap extraQueryMap, ReadableMap extraHeaderMap, Boolean checkChrome, final Promise promise) {
        try {
            requestAuth(clientId, clientSecret, scope, redirectUri, partnerId, extraQueryMap, extraHeaderMap, checkChrome, Boolean.TRUE, Boolean.TRUE, promise);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * Resolves the authenticator's Boolean result unchanged and does not touch the stored account
     * event.
     */
    @ReactMethod
    public void deleteToken(String clientId, String clientSecret, String scope, String token, String partnerId, String tokenType, ReadableMap extraHeaderMap, final Promise promise) {
        try {
            getReactApplicationContext();
            final Authenticator authenticator = getSsoClientManager();
            Bundle extras = createExtraQueryBundle(null, extraHeaderMap);
            authenticator.deleteToken(clientId, clientSecret, scope, token, partnerId, tokenType, extras, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                Boolean success = future.getResult();
                                promise.resolve(success);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LandspeederModule.rejectWithException(e, promise);
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * The duid is passed as its own argument here, and the extras carry only header data. The
     * result uses the same sign-in map and the same event clearing as requestAuth.
     */
    @ReactMethod
    public void getAccessToken(
            String clientId, String clientSecret, String scope, String partnerId, String duid,
            ReadableMap extraHeaderMap,
            final Promise promise) {
        try {
            final ReactApplicationContext context = getReactApplicationContext();
            final Authenticator authenticator = getSsoClientManager();
            Bundle extras = createExtraQueryBundle(null, extraHeaderMap);
            authenticator.getAccessToken(clientId, clientSecret, scope, partnerId, duid, extras,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                Bundle result = future.getResult();
                                boolean success = result.getBoolean("booleanResult", false);
                                if (success) {
                                    AccountEventStore.getInstance().clearStoredEvent(context);
                                    WritableMap map = AuthResults.signInMap(result);
                                    promise.resolve(map);
                                } else {
                                    LandspeederModule.handleAccountNotFound(context, authenticator,result);
                                    LandspeederModule.rejectWithBundleError(result, promise);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LandspeederModule.rejectWithException(e, promise);
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * The three validation values are exactly the numbers getSsoState returns: 0 valid, 1 account
     * added or changed elsewhere, 2 account removed elsewhere.
     */
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<String, Object>();
        constants.put("SSO_VALIDATION_STATE_VALID", 0);
        constants.put("SSO_VALIDATION_STATE_ACCOUNT_MISMATCH", 1);
        constants.put("SSO_VALIDATION_STATE_ACCOUNT_REMOVED", 2);

        constants.put("BI_TYPE_AA_STATE", "LSAAState");
        constants.put("BI_TYPE_AA_ACTION", "LSAAAction");
        return constants;
    }

    /**
     * Resolves with a map that holds the authenticator's duid under the key "duid".
     */
    @ReactMethod
    public void getDuid(Promise promise) {
        try {
            String duid = getSsoClientManager().getDuid();
            WritableMap map = Arguments.createMap();
            map.putString(BUNDLE_KEY_DUID, duid);
            promise.resolve(map);
        } catch (Exception e) {
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * Resolves with a map of the form {npEnv: value}.
     */
    @ReactMethod
    public void getNpEnv(Promise promise) {
        try {
            String npEnv = getSsoClientManager().getNpEnv();
            WritableMap map = Arguments.createMap();
            map.putString("npEnv", npEnv);
            promise.resolve(map);
        } catch (Exception e) {
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * Copies the permission set into a JS array in the set's iteration order.
     */
    @ReactMethod
    public void getRequiredRuntimePermissions(Promise promise) {
        try {
            Set<String> perm = SsoManager.getRequiredPermissions(getCurrentActivity(), mContext.getServices(), false);
            WritableArray array = Arguments.createArray();
            for (String next : perm) {
                array.pushString(next);
            }
            promise.resolve(array);
        } catch (Exception e) {
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * Follows the same success and failure handling as requestAuth, but builds the resolved map
     * with AuthResults.cookieMap.
     */
    @ReactMethod
    public void getSsoCookie(final Promise promise) {
        try {
            final ReactApplicationContext context = getReactApplicationContext();
            final Authenticator authenticator = getSsoClientManager();
            authenticator.getSsoCookie(new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle result = future.getResult();
                        boolean success = result.getBoolean("booleanResult", false);
                        if (success) {
                            AccountEventStore.getInstance().clearStoredEvent(context);
                            WritableMap map = AuthResults.cookieMap(result);
                            promise.resolve(map);
                        } else {
                            LandspeederModule.handleAccountNotFound(context, authenticator,result);
                            LandspeederModule.rejectWithBundleError(result, promise);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LandspeederModule.rejectWithException(e, promise);
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * Never rejects: any failure, thrown or reported in the bundle, resolves with 0. The stored
     * long under "K8h" (0 if absent) is sent as a double, because the bridge carries numbers as
     * doubles.
     */
    @ReactMethod
    public void getSsoCookieExpiration(final Promise promise) {
        try {
            final ReactApplicationContext context = getReactApplicationContext();
            final Authenticator authenticator = getSsoClientManager();
            authenticator.getSsoCookie(new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle result = future.getResult();
                        boolean success = result.getBoolean("booleanResult", false);
                        if (success) {
                            AccountEventStore.getInstance().clearStoredEvent(context);
                            long expiration = result.getLong("K8h", 0);
                            promise.resolve((double) expiration);
                        } else { // if there's no valid sso cookie available, we just returns the expiration as 0.
                            // The account-not-found cleanup still runs before the 0 is resolved.
                            LandspeederModule.handleAccountNotFound(context, authenticator,result);
                            promise.resolve((double) 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        promise.resolve((double) 0);
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.resolve((double) 0);
        }
    }

    /**
     * The callback casts the future's result to JSONObject and resolves its string form. A failed
     * cast or a failed getResult is rejected through the exception overload.
     */
    @ReactMethod
    public void getToken(String clientId, String clientSecret, String scope, String partnerId, String duid, String tokenType, ReadableMap extraHeaderMap, final Promise promise) {
        try {
            getReactApplicationContext();
            final Authenticator ssoClientManager = getSsoClientManager();
            Bundle extras = createExtraQueryBundle(null, extraHeaderMap);
            ssoClientManager.getToken(getTokenType(tokenType), clientId, clientSecret, scope, partnerId, duid, extras, future -> {
                        try {
                            JSONObject result = (JSONObject) future.getResult();
                            promise.resolve(result.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            setErrorInfoToPromiseReject(e, promise);
                        }
                    },
                    null);
        } catch (Exception e2) {
            e2.printStackTrace();
            setErrorInfoToPromiseReject(e2, promise);
        }
    }

    /**
     * Gives PendingEvents the context it needs; startAnalyticsEventDispatch later marks it ready,
     * so this step comes first.
     */
    @Override
    public void initialize() {
        PendingEvents.INSTANCE.setReactContext(getReactApplicationContext());
    }

    /**
     * Disposes the authenticator, then resets PendingEvents, so a later initialize starts from a
     * fresh state.
     */
    @Override
    public void invalidate() {
        disposeSsoClientManager();
        PendingEvents.INSTANCE.reset();
    }

    /**
     * Resolves the Boolean from the authenticator unchanged and does not clear the stored account
     * event.
     */
    @ReactMethod
    public void isExistToken(String clientId, String clientSecret, String scope, String partnerId, String duid, String tokenType, ReadableMap extraHeaderMap, final Promise promise) {
        try {
            getReactApplicationContext();
            final Authenticator authenticator = getSsoClientManager();
            Bundle extras = createExtraQueryBundle(null, extraHeaderMap);
            authenticator.isExistToken(clientId, clientSecret, scope, partnerId, duid, tokenType, extras, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                Boolean result = future.getResult();
                                promise.resolve(result);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LandspeederModule.rejectWithException(e, promise);
                            }
                        }
                    },
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // no-op
    }

    /**
     * Works only when the app's package name equals one hard-coded value. There it disposes the
     * current authenticator, builds a new one for the given type and resolves that type's enum
     * name. Any other app gets a message string as a resolved value, not a rejection.
     */
    @ReactMethod
    public void resetInstance(String partnerId, Promise promise) {
        try {
            if ("core.mobile.playground".equals(getReactApplicationContext().getPackageName())) {
                disposeSsoClientManager();
                promise.resolve(getSsoClientManagerWithSsoType(partnerId).getSsoType().name());
            } else {
                promise.resolve("Unsupported function on this app.");
            }
        } catch (Exception e) {
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * Missing, null or non-boolean entries default to false, so an empty map turns both flags off.
     */
    @ReactMethod
    public void setFeatureFlag(ReadableMap options, Promise promise) {
        try {
            getSsoClientManager().setFeatureFlags(
                    getBool(options, "passkey", false),
                    getBool(options, "dars", false)
            );
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * Resolves only the bundle's success flag, never a rejection for a false result, and leaves
     * the stored account event unchanged.
     */
    @ReactMethod
    public void setSsoCookie(String cookie, Promise promise) {
        try {
            getReactApplicationContext();
            final Authenticator ssoClientManager = getSsoClientManager();
            ssoClientManager.setSsoCookie(cookie, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    try {
                        Bundle result = future.getResult();
                        boolean success = result.getBoolean("booleanResult", false);
                        promise.resolve(success);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LandspeederModule.rejectWithException(e, promise);
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * Passes useDialog false, so requestAuth calls signIn on the authenticator with the caller's
     * showUi.
     */
    @ReactMethod
    public void signIn(String clientId, String clientSecret, String scope, String redirectUri, String partnerId, ReadableMap extraQueryMap, ReadableMap extraHeaderMap, Boolean checkChrome, Boolean showUi, final Promise promise) {
        try {
            requestAuth(clientId, clientSecret, scope, redirectUri, partnerId, extraQueryMap, extraHeaderMap, checkChrome, showUi, Boolean.FALSE, promise);
        } catch (Exception e) {
            e.printStackTrace();
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * getSsoClientManager runs even for clearAll, so factory errors reject the promise on that
     * path as well.
     */
    @ReactMethod
    public void signOut(final String accountId, final String partnerId, Boolean clearAll, final Boolean cookieOnly, final Promise promise) {
        try {
            final ReactApplicationContext context = getReactApplicationContext();
            final Authenticator authenticator = getSsoClientManager();
            // The clearAll path works locally and synchronously: it clears the stored event,
            // clears local SSO data, disposes the authenticator and resolves {true} without
            // calling the authenticator's sign out.
            if (Boolean.TRUE.equals(clearAll)) {
                AccountEventStore.getInstance().clearStoredEvent(context);
                SsoManager.clearLocalData(context);
                disposeSsoClientManager();
                promise.resolve(AuthResults.booleanMap(Boolean.TRUE));
            } else {
                Integer libVersion = authenticator.getLibraryVersion();
                // The library version selects the call: null or 7 and above uses signOut with
                // cookieOnly, and a version such as 6 uses legacySignOut.
                if (libVersion == null || libVersion.intValue() >= 7) {
                    authenticator.signOut(cookieOnly,
                            getCurrentActivity(), accountId, partnerId, new AccountManagerCallback<Bundle>() {
                                @Override
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        Bundle result = future.getResult();
                                        boolean success = result.getBoolean("booleanResult", false);
                                        if (success) {
                                            AccountEventStore.getInstance().clearStoredEvent(context);
                                            WritableMap map = AuthResults.booleanMap(Boolean.TRUE);
                                            promise.resolve(map);
                                        } else {
                                            // Even a failed cookie-only sign out resets the stored
                                            // event before the rejection.
                                            if (cookieOnly)
                                                AccountEventStore.getInstance().clearStoredEvent(context);
                                            LandspeederModule.rejectWithBundleError(result, promise);
                                        }
                                    } catch (Exception e) {
                                        LandspeederModule.rejectWithException(e, promise);
                                    }
                                }
                            },
                            null);
                } else {
                    authenticator.legacySignOut(
                            getCurrentActivity(), accountId, partnerId, new AccountManagerCallback<Boolean>() {
                                @Override
                                public void run(AccountManagerFuture<Boolean> future) {
                                    try {
                                        boolean success = future.getResult().booleanValue();
                                        if (success) {
                                            AccountEventStore.getInstance().clearStoredEvent(context);
                                            WritableMap map = AuthResults.booleanMap(Boolean.TRUE);
                                            promise.resolve(map);
                                        } else {
                                            // Thrown so that a false result flows into the catch
                                            // below and is rejected like any other failure.
                                            throw new RuntimeException();
                                        }
                                    } catch (Exception e) {
                                        LandspeederModule.rejectWithException(e, promise);
                                    }
                                }
                            },
                            null);
                }
            }
        } catch (Exception e) {
            setErrorInfoToPromiseReject(e, promise);
        }
    }

    /**
     * Tells PendingEvents that JavaScript is ready to receive the events it has held back.
     */
    @ReactMethod
    public void startAnalyticsEventDispatch() {
        PendingEvents.INSTANCE.markReady();
    }

    @ReactMethod
    public void validateSsoState(Promise promise) {
        // Reads only what AccountEventStore has stored, with no authenticator call, and maps the
        // 0, 1 or 2 state through AuthResults.validationStateMap.
        promise.resolve(AuthResults.validationStateMap(AccountEventStore.getInstance().getSsoState(getReactApplicationContext())));
    }

    // region Helpers

    /**
     * Set error info to promise reject.
     *
     * @param result A result from AccountManger API.
     * @param promise The promise for JS mapping.
     */
    private static void setErrorInfoToPromiseReject(Bundle result, Promise promise) {
        // Rejects with only the code and message built from the bundle; no throwable is attached.
        ServiceException error = AuthResults.buildErrorResult(result);
        promise.reject(error.getCode(), error.getMessage());
    }

    /**
     * Set error info to promise reject.
     *
     * @param e The SDK exception.
     * @param promise The promise for JS mapping.
     */
    private static void setErrorInfoToPromiseReject(Exception e, Promise promise) {
        ServiceException error = AuthResults.buildExceptionResult(e);
        // Unlike the bundle overload, also passes the original exception, so its stack reaches the
        // JavaScript rejection.
        promise.reject(error.getCode(), error.getMessage(), e);
    }

    // endregion Helpers
}
