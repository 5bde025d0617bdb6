/*
 * Derives an AES-256 key from a database key string and seals byte arrays with AES-GCM, each
 * result starting with its own random 12-byte IV. The key id is a short fingerprint of that key,
 * so an item can name the key that sealed it before anyone tries to decrypt it. encrypt and
 * decrypt share the IV-then-ciphertext layout, and both return null instead of throwing.
 */
package com.alvilia.psxandroid.storage;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored values with AES-GCM under a key made from the device's database key. The key id
 * names that key, so that values encrypted under another database key are known as unreadable.
 */
public class StorageCipher {

    private final SecretKeySpec key;
    private final String keyId;

    public StorageCipher(Context context, String databaseKey) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of
        // databaseKey.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(databaseKey.getBytes(StandardCharsets.UTF_8));
        this.key = new SecretKeySpec(digest, "AES");
        // The id hashes the key bytes again and keeps only the first 8 bytes, which gives 16
        // lowercase hex characters.
        byte[] id = MessageDigest.getInstance("SHA-256").digest(digest);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            hex.append(String.format("%02x", id[i] & 0xff));
        }
        this.keyId = hex.toString();
    }

    public String getKeyId() {
        return keyId;
    }

    /** The IV followed by the ciphertext, or null if it fails. */
    public byte[] encrypt(byte[] plain) {
        try {
            // A new random IV on every call, because GCM must not reuse an IV under one key;
            // decrypt reads exactly these 12 bytes back.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain);
            // copyOf makes the array full length with the IV at the front, and the ciphertext with
            // its 16-byte tag fills the rest: a 5-byte input gives 12 + 5 + 16 = 33 bytes.
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The plain data, or null if it was not encrypted under this key. */
    public byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Data shorter than 12 bytes, or null, makes this throw a RuntimeException, which the
            // catch turns into null.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
            // A different key or altered bytes fail the tag check with AEADBadTagException, so a
            // value sealed under another key comes back as null rather than as garbage.
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
