/*
 * Maps integer type codes to creators, builds a request from a Bundle, and stamps it with a random
 * non-zero uid.
 */
package bundle.params;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.HashMap;

@SuppressLint({"UseSparseArrays"})
public final class RequestFactory {

    private static final HashMap<Integer, BundleParams.Creator<? extends BundleParams>> FACTORIES = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        FACTORIES.put(2, AccountRequest.FACTORY);
        FACTORIES.put(1, SessionRequest.FACTORY);
    }

    @SuppressLint("TrulyRandom")
    private static int nextNonZeroId() {
        int v;
        do {
            v = RANDOM.nextInt();
        } while (v == 0);
        return v;
    }

    private static <T extends BundleParams> T createFromType(int type, Bundle bundle) {
        if (FACTORIES.containsKey(type)) {
            return (T) FACTORIES.get(type).create(bundle);
        }
        return null;
    }

    // For a type with no creator, for example 3, createFromType returns null and setUid then
    // throws NullPointerException.
    public static <T extends BundleParams> T create(int type, Bundle bundle) {
        T request = createFromType(type, bundle);
        request.setUid(nextNonZeroId());
        return request;
    }
}
