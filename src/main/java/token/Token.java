package token;

/**
 * A sign-in token (the session keeps none yet: SsoSession.getToken returns null).
 */
public class Token {
}
