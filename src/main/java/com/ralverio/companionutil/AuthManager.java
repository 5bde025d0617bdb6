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

    private final float density;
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
}
