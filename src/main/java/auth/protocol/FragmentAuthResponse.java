/*
 * Reuses the query reader by building a URI whose query is the original's still-encoded fragment,
 * so "#a=1&b=2" is read like "?a=1&b=2".
 */
package auth.protocol;

import android.net.Uri;

/**
 * An answer carried in a redirect URI's fragment ("#a=1&b=2").
 */
public class FragmentAuthResponse extends QueryAuthResponse {
    public FragmentAuthResponse(Uri uri) {
        super(new Uri.Builder().encodedQuery(uri.getEncodedFragment()).build());
    }
}
