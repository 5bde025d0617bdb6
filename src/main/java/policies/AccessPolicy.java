/*
 * Each for* method records one flag for the operation at hand, and check() turns the stored params
 * and that flag into a GrantCheck.
 */
package policies;

import android.content.Context;
import android.os.Bundle;

import app.sso3.GrantCheck;

/**
 * What an SSO service operation may hand its caller: the session cookies go only to a caller on
 * the allow list (GrantCheck); the SSO-token grants answer with them by design.
 */
public class AccessPolicy {
    private final Bundle params;
    /**
     * This flag is set by the last for* call. It is false if none was called before check().
     */
    private boolean forced;

    private AccessPolicy(Bundle params) {
        this.params = params;
    }

    public static AccessPolicy create(Context context, Bundle params) {
        return new AccessPolicy(params);
    }

    public void forAuthCode() {
        forced = false;
    }

    public void forRefresh() {
        forced = false;
    }

    public void forGrant() {
        // Only the two grant operations set the flag to true. Every other operation clears it.
        forced = true;
    }

    public void forGrantDars() {
        forced = true;
    }

    public void forCookie() {
        forced = false;
    }

    public void forTokenInfo() {
        forced = false;
    }

    public void forSignOut() {
        forced = false;
    }

    public GrantCheck check() {
        // The same params object goes into every check. Only the flag differs from one operation
        // to the next.
        return new GrantCheck(params, forced);
    }
}
