/*
 * Builds the authorization URL by appending query parameters to a builder seeded from the base
 * URI, so any query already on that URI is kept and the new parameters follow it. Every setter
 * goes through addParameter, so null or empty values never reach the query. Calls chain, and build
 * can be called at any point to get the URI as assembled so far.
 */
package auth.protocol;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

/**
 * The authorization URL: the server's authorize address with the request's query. Empty values
 * are left out.
 */
public class AuthorizationUrlBuilder {
    private final Uri.Builder builder;

    public AuthorizationUrlBuilder(Uri authBaseUrl) {
        this.builder = authBaseUrl.buildUpon();
    }

    public AuthorizationUrlBuilder addParameter(String name, String value) {
        // TextUtils.isEmpty is true for null and "", so setState(null) adds nothing rather than
        // "state=". appendQueryParameter encodes the value and appends a repeated name a second
        // time rather than replacing it.
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(name, value);
        }
        return this;
    }

    public AuthorizationUrlBuilder addParameters(Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            addParameter(e.getKey(), e.getValue());
        }
        return this;
    }

    public AuthorizationUrlBuilder setResponseType(String responseType) {
        return addParameter("response_type", responseType);
    }

    public AuthorizationUrlBuilder setOAuthClientId(String clientId) {
        return addParameter("client_id", clientId);
    }

    public AuthorizationUrlBuilder setOAuthRedirectUri(String redirectUri) {
        return addParameter("redirect_uri", redirectUri);
    }

    public AuthorizationUrlBuilder setOAuthScope(String scope) {
        return addParameter("scope", scope);
    }

    public AuthorizationUrlBuilder setState(String state) {
        return addParameter("state", state);
    }

    public Uri build() {
        return builder.build();
    }
}
