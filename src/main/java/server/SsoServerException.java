/*
 * Wraps the service's result bundle so that ErrorMapper can hand it back unchanged.
 */
package server;

import android.accounts.AuthenticatorException;
import android.os.Bundle;

/** The SSO service answered with an error (or an Intent to show); its result bundle is the extras. */
public class SsoServerException extends AuthenticatorException {
    private final Bundle extras;

    public SsoServerException(Bundle extras) {
        // extras must not be null. The message is null when "errorMessage" is absent.
        super(extras.getString("errorMessage"));
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
