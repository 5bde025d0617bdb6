/*
 * Single-method test deciding whether a handler accepts a given URI.
 */
package com.draratro.snei.np.android.webapp.client.util;

import android.net.Uri;

interface UriValidator {

    public boolean validate(Uri uri);

}
