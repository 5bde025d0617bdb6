/*
 * Holds one process-wide instance built from the display metrics at initialize, and offers static
 * and instance entry points into the sign-in library. startOauth reports through a callback posted
 * to the main thread. startAuth instead stores its answer in volatile fields that a screen polls.
 * Both build a fresh Authenticator per call and route the reply through answer, which maps it to a
 * state and disposes the authenticator.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.draratro.sie.mps.rn.account.ls.module.AuthResults;

import java.util.Collections;

import auth.ui.AccountType;
import auth.ui.Authenticator;
import sso.SsoCallbackWrapper;
import sso.SsoManager;

/**
 * The display scale of the library's layouts. Layout sizes are written for a screen
 * {@link #BASE_WIDTH} units wide (its shorter side); the scale is screen pixels per such unit.
 * Null until {@link #initialize(Context)}, which leaves the views unscaled. It also makes the
 * library's sign-in calls, on the tree's sign-in library.
 */
public final class AuthManager {

    static final float BASE_WIDTH = 360.0f;

    /**
     * Null until initialize; each initialize replaces it, so an earlier instance keeps its old
     * scale.
     */
    private static AuthManager instance;

    /** The sign-in service's answer: state -1 done, 0 canceled, 3 failed, and its error code. */
    public interface AuthCallback {
        void onResult(int state, int errorCode);
    }

    private final Context context;
    private final float density;
    /**
     * Volatile so that a poll on another thread sees the callback's write.
     */
    private volatile Integer authState;
    private volatile int authErrorCode;
    private final float scale;

    private AuthManager(Context context, DisplayMetrics metrics) {
        this.context = context;
        density = metrics.density;
        // Uses the shorter side so rotation doesn't change the scale: a 1080 x 2340 screen gives
        // 1080 / 360 = 3.0 in either orientation.
        scale = Math.min(metrics.widthPixels, metrics.heightPixels) / BASE_WIDTH;
    }

    public static synchronized void initialize(Context context) {
        // The application context outlives any activity passed in, so the instance never holds on
        // to a screen.
        instance = new AuthManager(context.getApplicationContext(), context.getResources().getDisplayMetrics());
    }

    public static AuthManager getInstance() {
        return instance;
    }

    public float getScale() {
        return scale;
    }

    public float getDensity() {
        return density;
    }

    /**
     * Signs in through the sign-in library (the older sign-in client's SsoClientManager is
     * auth.ui.Authenticator) with the client id and scope given; the callback hears its answer on
     * the main thread. Without the client secret and redirect URI (the native library that holds
     * the client values gives none here) the library refuses the missing argument, whatever the
     * client id, before it binds its service.
     */
    public static void startOauth(String clientId, String scope, Context authContext, final AuthCallback authCallback) {
        try {
            final Authenticator authenticator = authenticator(authContext);
            // The Handler on the main looper is what puts authCallback on the main thread.
            authenticator.signIn(false, null, clientId, null, scope, null, null, null, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    answer(authenticator, future, authCallback);
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            // Building the authenticator or starting the sign-in failed synchronously, so state 3
            // is reported at once, on the caller's thread.
            authCallback.onResult(3, AuthResults.errorCode(e));
        }
    }

    /**
     * Asks the sign-in library to authorize the client for the signed-in account; the answer is
     * read with {@link #getAuthState()}.
     */
    public void startAuth(AccountInfo session, String clientId, String scope) {
        // Cleared first so getAuthState reads null until this request answers, rather than
        // returning an earlier request's state.
        authState = null;
        final AuthCallback callback = new AuthCallback() {
            @Override
            public void onResult(int state, int errorCode) {
                // The error code is written before the state, so a poller that sees the volatile
                // state turn non-null then reads this request's code.
                authErrorCode = errorCode;
                authState = state;
            }
        };
        try {
            final Authenticator authenticator = authenticator(context);
            authenticator.authorize(null, clientId, null, scope, null, null, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    answer(authenticator, future, callback);
                }
            }, null);
        } catch (Exception e) {
            // A synchronous failure sets the state directly, so a poll sees 3 right away.
            callback.onResult(3, AuthResults.errorCode(e));
        }
    }

    private static Authenticator authenticator(Context context) throws Exception {
        // Builds a new delegate and authenticator on every call, for the SSO account type only;
        // answer disposes it once the library replies.
        return new Authenticator(new SsoManager().createSsoDelegate(context, new SsoCallbackWrapper(null, null),
                Collections.singletonList(new auth.ui.AccountInfo(AccountType.SSO_SERVICE))));
    }

    /** The library's answer: -1 done, 0 canceled, else 3 with its reason code. */
    private static void answer(Authenticator authenticator, AccountManagerFuture<Bundle> future, AuthCallback callback) {
        // Example: a reply with booleanResult true gives state -1 with code 0, whatever code it
        // carries. False with code -2146500607 gives state 0 and that code. Any other code gives
        // state 3.
        int errorCode;
        boolean done = false;
        try {
            Bundle result = future.getResult();
            // Missing keys read as false and 0, so an answer without them counts as a failure with
            // code 0.
            done = result.getBoolean("booleanResult", false);
            errorCode = result.getInt("9qz");
        } catch (Exception e) {
            // getResult threw, for example because the operation was canceled or failed; the code
            // is derived from the exception.
            errorCode = AuthResults.errorCode(e);
        } finally {
            // Disposed on every path, before the callback runs.
            authenticator.dispose();
        }
        // -2146500607: USER_CANCELED
        callback.onResult(done ? -1 : errorCode == -2146500607 ? 0 : 3, done ? 0 : errorCode);
    }

    /** The last authorization's state, null while none has answered. */
    public Integer getAuthState() {
        return authState;
    }

    public int getAuthErrorCode() {
        return authErrorCode;
    }
}
