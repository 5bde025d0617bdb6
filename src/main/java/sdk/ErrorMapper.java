/*
 * Static mapping with no state: success passes through, and failures become the SSO service's own
 * bundle or a three-key error bundle.
 */
package sdk;

import android.os.Bundle;

import errors.AuthException;
import server.SsoServerException;

/** Maps a delegate task's outcome to the result bundle its caller gets. */
public final class ErrorMapper {

    /**
     * Returns the same bundle object, unchanged.
     */
    public static Bundle mapSuccess(Bundle result) {
        return result;
    }

    /** The SSO service's own result for its errors; else "booleanResult" false with the reason code under "9qz". */
    public static Bundle mapError(Exception e) {
        if (e instanceof SsoServerException) {
            return ((SsoServerException) e).getExtras();
        }
        final Bundle bundle = new Bundle();
        bundle.putBoolean("booleanResult", false);
        // Any exception that is not an AuthException gets the fixed code that SdkInitializer also
        // uses.
        bundle.putInt("9qz", e instanceof AuthException ? ((AuthException) e).getErrorCode() : -1895825153);
        // The message may be null, and it is stored as null.
        bundle.putString("errorMessage", e.getMessage());
        return bundle;
    }
}
