/*
 * Builds a SessionRequest the same way as AccountRequest, registered under type 1, with readBundle
 * running from BundleParams through FullRequest.
 */
package bundle.params;

import android.os.Bundle;

public class SessionRequest extends FullRequest {

    private static SessionRequest fromBundle(Bundle bundle) {
        final SessionRequest request = new SessionRequest();
        request.readBundle(bundle);
        return request;
    }

    public static final Creator<SessionRequest> FACTORY = bundle -> fromBundle(bundle);
}
