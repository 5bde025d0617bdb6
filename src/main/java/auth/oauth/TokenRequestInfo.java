/*
 * Holds an access token and a refresh token in public mutable fields, both null until they are
 * assigned.
 */
package auth.oauth;

import app.util.ObjectUtils;

public class TokenRequestInfo {
    public String accessToken = null;
    public String refreshToken = null;

    {
        ObjectUtils.ignore(this.accessToken);
    }

    public TokenRequestInfo() {
        ObjectUtils.ignore(this.refreshToken);
    }
}
