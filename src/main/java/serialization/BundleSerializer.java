/*
 * Static helpers only; the private constructor stops anyone from making an instance.
 */
package serialization;

import android.os.Bundle;

import java.util.TreeSet;

/** Bundle helpers of the SSO service's requests. */
public final class BundleSerializer {
    private BundleSerializer() {
    }

    /** The request as text: its keys and values, in key order (a record of what was sent). */
    public static String serialize(Bundle bundle) {
        StringBuilder text = new StringBuilder("{");
        // A TreeSet sorts the keys, so equal bundles always give equal text, for example {a=1,
        // b=x}.
        for (String key : new TreeSet<>(bundle.keySet())) {
            // A separator is added only once something has followed the opening brace.
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }

    /** The Intent flags the request asks for the sign-in screen ("flags"), 0 when none. */
    public static int readFlags(Bundle bundle) {
        // A missing "flags" key gives 0, and so does a value that is not an int.
        return bundle.getInt("flags", 0);
    }
}
