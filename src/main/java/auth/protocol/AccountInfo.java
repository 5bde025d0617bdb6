/*
 * Holds one OAuth client's four settings, fixed at construction, and checks that they are present
 * before a request uses them. The update check covers id, redirect URI and scope, and the full
 * check adds the secret on top of it.
 */
package auth.protocol;

/**
 * The OAuth client a request is made for: its id, secret, redirect URI and scope.
 */
public class AccountInfo {
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String scope;

    public AccountInfo(String clientId, String clientSecret, String redirectUri, String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }

    /** Every part is given ("_" stands for one a request does not use). */
    public boolean isValid() {
        return isValidForUpdate() && given(clientSecret);
    }

    /** An update needs no client secret. */
    public boolean isValidForUpdate() {
        return given(clientId) && given(redirectUri) && given(scope);
    }

    private static boolean given(String value) {
        // A value counts as given when it is non-null and has at least one character, so "_"
        // passes while "" and null fail.
        return value != null && !value.isEmpty();
    }

    @Override
    public String toString() {
        // The secret is not shown.
        return "clientId=" + clientId + ",redirectUri=" + redirectUri + ",scope=" + scope;
    }
}
