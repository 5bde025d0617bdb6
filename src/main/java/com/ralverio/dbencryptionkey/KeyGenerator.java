/*
 * Keeps a 64-byte random database key that is stored only in encrypted form and hands the plain
 * bytes to JavaScript. AesCipher encrypts the key under a fixed alias. The ciphertext and IV are
 * stored Base64-encoded in two private preference files, a main one and a backup copy. get creates
 * and saves the key on first use and decrypts it on every call, falling back to the backup when
 * the main copy fails. remove deletes all four entries.
 */
package com.ralverio.dbencryptionkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import cipher.AesCipher;

import java.security.SecureRandom;
import java.util.Arrays;

public class KeyGenerator extends ReactContextBaseJavaModule {

    private static final String TAG_MET9129 = "KeyGenerator.get(): ";

    private static final String KEYSTORE_ALIAS = "db_encryption_key";

    private static final String PREFERENCE_MAIN = "mdbek";
    private static final String PREFERENCE_BACKUP = PREFERENCE_MAIN + "_bu";

    private static final String PREFERENCE_KEY_KEY = "encrypted_key";
    private static final String PREFERENCE_KEY_IV = "iv";

    private ReactApplicationContext context;

    public KeyGenerator(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    /**
     * Renders bytes for error messages without printing the whole array. With 20 bytes and
     * frontCount 5, it shows the first 5 and last 5 joined by "...". An array of 10 bytes or fewer
     * is shown whole, because 5 * 2 >= 10.
     */
    private String createOmittedBytesString(byte[] bytes, int frontCount) {

        if (frontCount * 2 >= bytes.length) {
            return Arrays.toString(bytes);
        }

        byte[] front = Arrays.copyOfRange(bytes, 0, frontCount);
        byte[] back = Arrays.copyOfRange(bytes, bytes.length - frontCount, bytes.length);

        return Arrays.toString(front) + "..." + Arrays.toString(back);
    }

    private byte[] createRandomBytes(int len) {
        SecureRandom sr = new SecureRandom();
        byte[] newKey = new byte[len];
        sr.nextBytes(newKey);
        return newKey;
    }

    private SharedPreferences getSharedPreference(String pref) {
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE);
    }

    private byte[] loadBytes(String pref, String key) {
        String encoded = loadString(pref, key);
        // A missing entry yields null rather than an empty array; get and tryRecoverFromBackup use
        // that null to detect absent data.
        return encoded == null ? null : Base64.decode(encoded, Base64.DEFAULT);
    }

    private String loadString(String pref,String key) {
        SharedPreferences prefs = getSharedPreference(pref);
        return prefs.getString(key, null);
    }

    private void removeString(String pref, String key) {
        SharedPreferences prefs = getSharedPreference(pref);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    private void saveBytes(String pref, String key, byte[] bytes) {
        String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
        saveString(pref, key, encoded);
    }

    private void saveString(String pref, String key, String value) {
            SharedPreferences prefs = getSharedPreference(pref);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit writes synchronously before returning, so the next load in get sees the value
            // just saved.
            editor.commit();
    }

    /**
     * Returns null when the backup is incomplete or equals the main copy, since decrypting
     * identical bytes again would fail the same way. When the backup decrypts, it is written back
     * over the main entries so later calls succeed directly. When it also fails, an exception
     * naming both failures is thrown.
     */
    private byte[] tryRecoverFromBackup(byte[] encryptedKey, byte[] iv, Exception cause) throws Exception {

        byte[] backupEncryptedKey = loadBytes(PREFERENCE_BACKUP, PREFERENCE_KEY_KEY);
        byte[] backupIv = loadBytes(PREFERENCE_BACKUP, PREFERENCE_KEY_IV);

        boolean hasBackup = (backupEncryptedKey != null && backupIv != null);
        boolean backupDiffers = !Arrays.equals(encryptedKey, backupEncryptedKey)
                || !Arrays.equals(iv, backupIv);

        if (!hasBackup || !backupDiffers) {
            return null;
        }

        try {
            byte[] originalKey = AesCipher.decrypt(KEYSTORE_ALIAS, backupIv, backupEncryptedKey);
            saveBytes(PREFERENCE_MAIN, PREFERENCE_KEY_KEY, backupEncryptedKey);
            saveBytes(PREFERENCE_MAIN, PREFERENCE_KEY_IV, backupIv);

            return originalKey;
        } catch (Exception e) {
            String msg = String.format("%sAESCipher.decrypt failed: %s can not recover: %s %s %s",
                    TAG_MET9129, cause, e,
                    createOmittedBytesString(encryptedKey, 5),
                    createOmittedBytesString(backupEncryptedKey, 5));

            throw new Exception(msg, e);
        }
    }

    @ReactMethod
    public synchronized void get(Promise promise) {

        try {

            byte[] encryptedKey;

            encryptedKey = loadBytes(PREFERENCE_MAIN, PREFERENCE_KEY_KEY);

            if (encryptedKey == null) {
                // preference cleared. create new key.
                byte[] plainKey = createRandomBytes(64);
                byte[] encIv = createRandomBytes(16);

                encryptedKey = AesCipher.encrypt(KEYSTORE_ALIAS, encIv, plainKey);

                saveBytes(PREFERENCE_MAIN, PREFERENCE_KEY_KEY, encryptedKey);
                saveBytes(PREFERENCE_MAIN, PREFERENCE_KEY_IV, encIv);
                // The backup receives the same ciphertext and IV, so both copies start out equal.
                saveBytes(PREFERENCE_BACKUP, PREFERENCE_KEY_KEY, encryptedKey);
                saveBytes(PREFERENCE_BACKUP, PREFERENCE_KEY_IV, encIv);
            }

            // The IV is read back from storage on every call, including right after creation.
            byte[] iv = loadBytes(PREFERENCE_MAIN, PREFERENCE_KEY_IV);

            byte[] plainKey;
            try {
                plainKey = AesCipher.decrypt(KEYSTORE_ALIAS, iv, encryptedKey);
            } catch (Exception e) {
                plainKey = tryRecoverFromBackup(encryptedKey, iv, e);

                if (plainKey == null) {
                    String msg = String.format("%sAESCipher.decrypt thrown Exception: %s %s",
                            TAG_MET9129, e,
                            createOmittedBytesString(encryptedKey, 5));
                    throw new Exception(msg, e);
                }
            }

            WritableArray arr = Arguments.createArray();
            // Java bytes are signed, so each element reaches JavaScript as a value in -128..127; a
            // byte 0xFF is pushed as -1.
            for (int i = 0; i < plainKey.length; i++) {
                arr.pushInt(plainKey[i]);
            }

            WritableMap map = Arguments.createMap();
            map.putArray("key", arr);
            // Resolves with a map holding the byte array under key and the fixed string "android"
            // under info.
            map.putString("info", "android");
            promise.resolve(map);
        } catch (Exception e) {
            promise.reject(e.toString());
        }
    }

    @Override
    public String getName() {
        return "KeyGenerator";
    }

    @ReactMethod
    public synchronized void remove(Promise promise) {
        try {
            removeString(PREFERENCE_MAIN, PREFERENCE_KEY_KEY);
            removeString(PREFERENCE_MAIN, PREFERENCE_KEY_IV);
            removeString(PREFERENCE_BACKUP, PREFERENCE_KEY_KEY);
            removeString(PREFERENCE_BACKUP, PREFERENCE_KEY_IV);
        } catch (Exception e) {
            promise.reject(e.toString());
        }

        promise.resolve(null);
    }
}
