/*
 * Builds a VIEW intent for the link, limited to browsable targets, and starts it from the given
 * context.
 */
package com.ralverio.ssowebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens a link in the app that handles it outside this one (a browser, a store, another app). */
public final class ExternalUrlOpener {
    private ExternalUrlOpener() {
    }

    public static void open(Context context, Uri uri, boolean newTask) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // CATEGORY_BROWSABLE restricts matches to activities that declare they can be opened from
        // a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // A context that is not an activity needs this flag, because starting an activity from
        // such a context without it throws.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no activity handles the link, the ActivityNotFoundException reaches the caller.
        context.startActivity(intent);
    }
}
