/*
 * Splits a token on dots, requires exactly three parts and keeps only the middle one,
 * base64url-decoded as UTF-8 text; the header and signature are neither decoded nor checked.
 */
package auth.protocol;

import android.util.Base64;

import errors.RedirectParseException;

import java.nio.charset.StandardCharsets;

/**
 * A JSON web token: header, payload and signature, base64url-encoded and joined by dots.
 */
public class Jwt {
    private final String payload;

    private Jwt(String payload) {
        this.payload = payload;
    }

    public static Jwt parse(String token) throws RedirectParseException {
        // A null token becomes an empty array so it fails the part count like any malformed token;
        // String.split drops trailing empty strings, so "a.b." yields two parts.
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            throw new RedirectParseException();
        }
        try {
            byte[] bytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new Jwt(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new RedirectParseException(e);
        }
    }

    /** The payload's JSON text. */
    public String getPayload() {
        return payload;
    }
}
