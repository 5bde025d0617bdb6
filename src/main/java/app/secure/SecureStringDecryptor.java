/*
 * Decrypts strings with key material taken from a SecureKey that each decryptor owns; init
 * forwards an Android Context to that key holder, and decrypt builds a fresh cipher on every call,
 * so no cipher state is shared between calls.
 */
package app.secure;

import android.content.Context;
import android.util.Base64;

import com.draratro.sie.metropolis.secure.SecureKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureStringDecryptor {
    private final SecureKey secureKey = new SecureKey();

    // Base64-decodes the input, transforms it with the secure key and decrypts it with AES/CBC.
    public String decrypt(String encoded) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Flag 0 is Base64.DEFAULT; malformed input makes decode throw IllegalArgumentException.
        byte[] decoded = Base64.decode(encoded, 0);
        byte[] substitute = this.secureKey.substitute(decoded);
        byte[] key = this.secureKey.getKey();
        byte[] iv = this.secureKey.getIv();
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Mode 2 is Cipher.DECRYPT_MODE; the PKCS5 padding is checked in doFinal, which throws
        // BadPaddingException when the key, IV or data do not match.
        instance.init(2, secretKeySpec, ivParameterSpec);
        // The decrypted bytes become text using the platform default charset.
        return new String(instance.doFinal(substitute));
    }

    public void init(Context context) {
        this.secureKey.init(context);
    }
}
