/*
 * Looks up a resource id by type and name in the calling context's own package, returning 0 when
 * no such resource exists.
 */
package com.ralverio.companionutil;

import android.content.Context;

/** The library's resources are found by name, in the app's package. */
public final class ResourceLocator {

    private ResourceLocator() {
    }

    public static int getIdentifier(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
