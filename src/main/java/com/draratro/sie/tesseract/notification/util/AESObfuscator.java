/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding. The key is recomputed on every call as
 * the SHA-256 of a passphrase built from the app's signing certificates, its uid and its package
 * name. encrypt draws a fresh 16-byte IV and returns "base64(ciphertext).base64(iv)". decrypt
 * splits that text on the dot, rebuilds the cipher from the recovered IV and the same derived key,
 * and decodes the plaintext.
 */
package com.draratro.sie.tesseract.notification.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    public static final Creator<AESObfuscator> CREATOR = new Creator<AESObfuscator>() {
    };
    
    private static int BASE_64_FLAGS = Base64.NO_WRAP;
    /**
     * Joins the Base64 form of each signature with ".", then appends "." plus the uid and the
     * package name with no separator between them. With one signature S, uid 10123 and package
     * "a.b", the passphrase is "S.10123a.b". SHA-256 of its default-charset bytes gives the
     * 32-byte key.
     */
    private static byte[] generatePassphrase(Context context) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        StringBuilder passphrase = new StringBuilder();
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        ApplicationInfo info = context.getApplicationInfo();

        Signature[] signatures = pi.signatures;
        Arrays.sort(signatures);
        for (Signature signature : signatures) {
            if (passphrase.length() > 0) {
                passphrase.append(".");
            }
            passphrase.append(android.util.Base64.encodeToString(signature.toByteArray(), BASE_64_FLAGS));
        }
        passphrase.append(".").append(info.uid).append(context.getPackageName());

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(passphrase.toString().getBytes());
        return hash;
    }

    /**
     * Generates a random 16-byte IV.
     *
     * @return the IV bytes
     */
    private static byte[] generateIV() {
        SecureRandom randomSource = new SecureRandom();
        // Sixteen bytes matches the AES block size, which CBC requires for IvParameterSpec.
        byte[] iv = randomSource.generateSeed(16);
        return iv;
    }

    /**
     * Generates an AES cipher keyed from the app's signatures, uid and package name.
     *
     * @param iv the raw IV bytes
     * @param mode either Cipher.DECRYPT_MODE or Cipher.ENCRYPT_MODE
     * @return the AES cipher
     * @throws GeneralSecurityException
     */
    private static Cipher generateCipher(Context context, byte[] iv, int mode) throws GeneralSecurityException {
        try {
            final SecretKeySpec secret = new SecretKeySpec(generatePassphrase(context), KEY_TYPE);
            final IvParameterSpec ivps = new IvParameterSpec(iv);
            final Cipher c = Cipher.getInstance(TRANSFORMATION);
            c.init(mode, secret, ivps);
            return c;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is rethrown as GeneralSecurityException so that callers see only
            // the declared exception type.
            throw new GeneralSecurityException();
        }
    }

    private static String toString(byte[] payload, byte[] iv) {
        StringBuilder str = new StringBuilder();
        // The standard Base64 alphabet contains no ".", so the dot separates the two parts
        // unambiguously.
        str.append(android.util.Base64.encodeToString(payload, BASE_64_FLAGS)).append(".").append(android.util.Base64.encodeToString(iv, BASE_64_FLAGS));
        return str.toString();
    }

    private static ArrayList<byte[]> fromString(String base64ed) throws IllegalArgumentException {
        // Anything other than exactly two dot-separated parts throws IllegalArgumentException.
        // Malformed Base64 in either part also throws IllegalArgumentException, and neither case
        // is a GeneralSecurityException.
        String[] strings = base64ed.split("\\.");
        if (strings.length != 2)
            throw new IllegalArgumentException();
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(android.util.Base64.decode(strings[0], BASE_64_FLAGS));
        list.add(android.util.Base64.decode(strings[1], BASE_64_FLAGS));
        return list;
    }

    private static final String KEY_TYPE = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final Context mContext;

    public AESObfuscator(Context context) {
        this.mContext = context;
    }

    @Override
    public String encrypt(String original) throws GeneralSecurityException {

        byte[] iv = generateIV();
        final Cipher c = generateCipher(mContext, iv, Cipher.ENCRYPT_MODE);
        // Encoding uses the platform default charset, and decrypt uses the same default when it
        // rebuilds the String.
        byte[] payload = c.doFinal(original.getBytes());
        return toString(payload, iv);
    }

    @Override
    public String decrypt(String secret) throws GeneralSecurityException {
        ArrayList<byte[]> list = fromString(secret);
        // Part 1 is the IV and part 0 the ciphertext, mirroring the order written by toString.
        byte[] iv = list.get(1);
        final Cipher c = generateCipher(mContext, iv, Cipher.DECRYPT_MODE);
        String result = new String(c.doFinal(list.get(0)));
        return result;
    }
}
