/*
 * Mutable record of one token answer with public fields and no logic; an unset long time reads 0
 * and an unset Integer or String reads null.
 */
package auth.protocol;

/**
 * The token endpoint's answer; the times are absolute, in milliseconds.
 */
public class TokenResponse {
    public String accessToken;
    public String tokenType;
    public Integer expiresIn;
    public long expiresAt;
    public String idToken;
    public String tokenId;
    public String scope;
    public String correlationId;
    public String sessionToken;
    public long sessionTokenExpiresAt;
    public String refreshToken;
    public Integer refreshTokenExpiresIn;
    public long refreshTokenExpiresAt;
}
