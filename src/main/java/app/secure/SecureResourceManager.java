/*
 * Looks up encrypted strings by name from NativeResource and decrypts them through one shared
 * SecureStringDecryptor, either singly or as a batch map handed back to React Native. init passes
 * an Android Context through to the decryptor, and getInstance creates the single manager on its
 * first call.
 */
package app.secure;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.metropolis.secure.NativeResource;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SecureResourceManager {
    private static SecureResourceManager instance;
    private final SecureStringDecryptor decryptor = new SecureStringDecryptor();

    private SecureResourceManager() {
    }

    public static SecureResourceManager getInstance() {
        if (instance == null) {
            instance = new SecureResourceManager();
        }
        return instance;
    }

    public String decryptResource(String name) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String encrypted = NativeResource.get(name);
        // A missing or empty resource yields null without ever reaching Base64 decoding or the
        // cipher.
        if (TextUtils.isEmpty(encrypted)) {
            return null;
        }
        return this.decryptor.decrypt(encrypted);
    }

    public WritableMap decryptAll(ReadableArray readableArray) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        WritableMap createMap = Arguments.createMap();
        // Each requested name becomes a key whose value is its decrypted string, or null when the
        // resource is absent; a repeated name overwrites the same key, and the first decryption
        // that throws aborts the whole batch.
        for (int index = 0; index < readableArray.size(); index++) {
            String string = readableArray.getString(index);
            createMap.putString(string, decryptResource(string));
        }
        return createMap;
    }

    public void init(Context context) {
        this.decryptor.init(context);
    }
}
