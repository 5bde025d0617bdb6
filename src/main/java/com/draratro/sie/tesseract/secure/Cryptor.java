/*
 * Decrypts Base64 text with AES in CBC mode with PKCS5 padding. The key, the IV and a
 * byte-substitution step all come from SecureKey, and init must run before decrypt so that
 * SecureKey holds a token for its native calls.
 */
package com.draratro.sie.tesseract.secure;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor {
    private final SecureKey mSecureKey;

    public Cryptor() {
        mSecureKey = new SecureKey();
    }

    public void init(final Context context) {
        mSecureKey.init(context);
    }

    public String decrypt(final String base64Encoded) throws GeneralSecurityException {
        byte[] encoded = Base64.decode(base64Encoded, Base64.DEFAULT);
        // The decoded bytes pass through the native substitution before the cipher, so the
        // ciphertext is whatever this step returns.
        byte[] subEncoded = mSecureKey.substitute(encoded);
        byte[] keyBytes = mSecureKey.getKey();
        byte[] ivBytes = mSecureKey.getIV();

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        // The plaintext bytes are turned into a String with the platform default charset.
        return new String(cipher.doFinal(subEncoded));
    }
}
