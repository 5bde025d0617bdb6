package com.ralverio.companionutil;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The display scale of the library's layouts. Layout sizes are written for a screen
 * {@link #BASE_WIDTH} units wide (its shorter side); the scale is screen pixels per such unit.
 * Null until {@link #initialize(Context)}, which leaves the views unscaled.
 */
public final class AuthManager {

    static final float BASE_WIDTH = 360.0f;

    private static AuthManager instance;

    /** The sign-in service's answer: state -1 done, 0 canceled, 3 failed, and its error code. */
    public interface AuthCallback {
        void onResult(int state, int errorCode);
    }

    /** The sign-in error (0x80F80A01): no sign-in could be done. */
    static final int ERROR_SIGNIN_FAILED = -2131228159;

    private final float density;
    private volatile Integer authState;
    private volatile int authErrorCode;
    private final float scale;

    private AuthManager(DisplayMetrics metrics) {
        density = metrics.density;
        scale = Math.min(metrics.widthPixels, metrics.heightPixels) / BASE_WIDTH;
    }

    public static synchronized void initialize(Context context) {
        instance = new AuthManager(context.getResources().getDisplayMetrics());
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
     * Signs in through the vendor's sign-in service (its app, with the client values that the
     * native library holds). Neither is on this device (the library's stand-in gives no client
     * id), so the callback hears that the sign-in failed.
     */
    public static void startOauth(String clientId, String scope, Context authContext, AuthCallback authCallback) {
        authCallback.onResult(3, ERROR_SIGNIN_FAILED);
    }

    /**
     * Asks the vendor's sign-in service to authorize the client for the signed-in account; the
     * answer is read with {@link #getAuthState()}. The service is not on this device: it fails.
     */
    public void startAuth(AccountInfo session, String clientId, String scope) {
        authErrorCode = ERROR_SIGNIN_FAILED;
        authState = 3;
    }

    /** The last authorization's state, null while none has answered. */
    public Integer getAuthState() {
        return authState;
    }

    public int getAuthErrorCode() {
        return authErrorCode;
    }
}
