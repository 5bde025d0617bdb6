/*
 * Checked exception thrown by the OAuth parsers, with the field name as its message or the
 * underlying failure as its cause.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

/** A server answer that the OAuth parsers cannot read: a field is missing (its name) or malformed (the cause). */
public class OAuthResponseParserException extends Exception {
    public OAuthResponseParserException() {
    }

    public OAuthResponseParserException(String field) {
        super(field);
    }

    /**
     * super(cause) also takes the cause's toString as the message.
     */
    public OAuthResponseParserException(Throwable cause) {
        super(cause);
    }
}
