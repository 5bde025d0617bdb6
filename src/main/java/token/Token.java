package token;

/**
 * The logger an app hands the sign-in library (AuthConfig.getToken, which the older client's
 * LandspeederClientContext calls getLogger, to Authenticator.setResultHandler, its setLog); both
 * apps hand none: SsoSession.getToken and SsoClientContext.getLogger return null.
 */
public class Token {
}
