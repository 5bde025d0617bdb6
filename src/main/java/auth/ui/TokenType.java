package auth.ui;

/**
 * The stored tokens a caller asks about: the refresh token or the SSO (npsso) token.
 */
public enum TokenType {
    REFRESH_TOKEN,
    SSO_TOKEN
}
