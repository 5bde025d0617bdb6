/*
 * Reads answer fields from a URI's query through Uri's decoding accessors. has is true for a name
 * with no value ("?code="), while opt reports that empty value as null, so get still throws for
 * it.
 */
package auth.protocol;

import android.net.Uri;
import android.text.TextUtils;

/**
 * An answer carried in a redirect URI's query.
 */
public class QueryAuthResponse extends ParsedRedirect {
    private final Uri uri;

    public QueryAuthResponse(Uri uri) {
        this.uri = uri;
    }

    @Override
    public boolean has(String key) {
        return uri.getQueryParameterNames().contains(key);
    }

    @Override
    protected String opt(String key) {
        String value = uri.getQueryParameter(key);
        return TextUtils.isEmpty(value) ? null : value;
    }
}
