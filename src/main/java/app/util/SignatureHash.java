/*
 * Computes the SHA-1 digest of an Android signature's bytes and renders it as uppercase hex with
 * two characters per byte.
 */
package app.util;

import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureHash {
    public static String sha1Fingerprint(Signature certSig) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("SHA1").digest(certSig.toByteArray()));
    }

    public static String toHex(byte[] bytes) {
        StringBuilder buff = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // The mask makes the byte unsigned, so -1 gives "FF" rather than a sign-extended
                // value. Null input gives "".
                buff.append(String.format("%02X", new Object[]{Integer.valueOf(b & 255)}));
            }
        }
        return buff.toString();
    }
}
