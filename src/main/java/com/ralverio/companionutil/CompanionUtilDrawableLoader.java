/*
 * Keeps the application context in an enum singleton and loads drawables through it.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Loads the library's drawables once CompanionInitializer has given it the app's context. */
public enum CompanionUtilDrawableLoader {
    INSTANCE;

    private Context context;

    void init(Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
    }

    public boolean isInitialized() {
        return context != null;
    }

    /**
     * Needs init to have run first, because until then context is null.
     */
    public Drawable loadDrawable(int resId) {
        return context.getDrawable(resId);
    }
}
