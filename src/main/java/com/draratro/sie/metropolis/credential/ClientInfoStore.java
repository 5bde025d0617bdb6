/*
 * Looks up stored client info by building a namespaced resource name and asking
 * SecureResourceManager to decrypt it. The namespace depends on the clientName value in
 * PersistentDataManager. The auth-test client reads under client_info_auth_test, and every other
 * client reads under client_info. Callers use one lazily created shared instance.
 */
package com.draratro.sie.metropolis.credential;

import android.content.Context;

import app.secure.SecureResourceManager;

import com.ralverio.persistent.PersistentDataManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ClientInfoStore {

  private static ClientInfoStore _instance;

  private String clientInfoKey = "client_info";
  private String clientInfoAuthTestKey = "client_info_auth_test";
  private String authTestClientName = "MET_AUTH_TEST";

  public static ClientInfoStore getInstance() {
    if (_instance == null) {
      _instance = new ClientInfoStore();
    }
    return _instance;
  }

  private String encrypt(Context context, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // The resource name is prefix, dot, key. For example, key id with a normal client gives
    // client_info.id.
    key = getStorageKey(context) + "." + key;
    SecureResourceManager secure = SecureResourceManager.getInstance();
    // The manager is initialised with this context before each decryption.
    secure.init(context);
    String ret = secure.decryptResource(key);
    return ret;
  }

  private String getStorageKey(Context context) {
    PersistentDataManager persistentDataManager = PersistentDataManager.getInstance(context);
    String clientName = persistentDataManager.getValue("clientName");
    // equals is called on the constant, so a missing or null clientName falls through to the
    // default prefix.
    if (authTestClientName.equals(clientName)) {
      return clientInfoAuthTestKey;
    }
    return clientInfoKey;
  }

  public String getEncryptedClientInfo(Context applicationContext, String key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // Without a context the lookup is skipped and null is returned instead of an exception.
    if (applicationContext == null) return null;
    String ret = encrypt(applicationContext, key);
    if (ret == null) return null;
    return ret;
  }
}
