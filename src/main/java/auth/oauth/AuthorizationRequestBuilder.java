/*
 * Extends the authorization URL builder with setters that each add one named query parameter and
 * return the builder so calls can be chained.
 */
package auth.oauth;

import android.net.Uri;

import auth.protocol.AuthorizationUrlBuilder;

public class AuthorizationRequestBuilder extends AuthorizationUrlBuilder {
    public AuthorizationRequestBuilder(Uri authBaseUrl) {
        super(authBaseUrl);
    }

    public AuthorizationRequestBuilder setAuthVersion(String authVersion) {
        // The cast holds only if addParameter returns this same builder; if it does not, the cast
        // throws ClassCastException.
        return (AuthorizationRequestBuilder) addParameter("auth_ver", authVersion);
    }

    public AuthorizationRequestBuilder setClientId(String clientId) {
        return (AuthorizationRequestBuilder) addParameter("cid", clientId);
    }

    public AuthorizationRequestBuilder setDuid(String duid) {
        return (AuthorizationRequestBuilder) addParameter("duid", duid);
    }

    public AuthorizationRequestBuilder setPrompt(String prompt) {
        return (AuthorizationRequestBuilder) addParameter("prompt", prompt);
    }

    public AuthorizationRequestBuilder setServiceEntity(String serviceEntity) {
        return (AuthorizationRequestBuilder) addParameter("service_entity", serviceEntity);
    }
}
