/*
 * Holds one process-wide instance that looks up an encoded string in NativeResource by key and
 * decrypts it with a Cryptor. init must be called with a Context before get, so that the key token
 * exists. getAll runs get for each name and collects the results into a React map.
 */
package com.draratro.sie.tesseract.secure;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.draratro.sie.tesseract.resource.NativeResource;

import java.security.GeneralSecurityException;

/**
 * Proxy object that decrypts resources held in the native library.
 */
public class SecureResource {

    // lazy initialize
    private static SecureResource sInstance;
    public static SecureResource getInstance() {
        if (null == sInstance) {
            sInstance = new SecureResource();
        }
        return sInstance;
    }
    private final Cryptor mCryptor;
    private SecureResource() {
        mCryptor = new Cryptor();
    }

    public void init(final Context context) {
        mCryptor.init(context);
    }

    public String get(final String key) throws GeneralSecurityException {
        String encoded = NativeResource.get(key);
        // A null or empty native result gives null without decrypting.
        return (!TextUtils.isEmpty(encoded)) ? mCryptor.decrypt(encoded) : null;
    }

    public WritableMap getAll(final ReadableArray keys) throws GeneralSecurityException {
        WritableMap resource = Arguments.createMap();
        // A missing key stores null under its name, while a decryption failure on any key throws
        // and discards the whole map.
        for (int index = 0; index < keys.size(); index++) {
            String keyName = keys.getString(index);
            resource.putString(keyName, get(keyName));
        }
        return resource;
    }
}
