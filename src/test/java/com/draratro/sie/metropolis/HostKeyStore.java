/*
 * JCA provider named "AndroidKeyStore" that maps KeyStore, KeyGenerator.AES and Cipher
 * AES/CBC/PKCS7Padding to its nested classes. All three share the static KEYS map from alias to
 * StoreKey: Generator adds keys, Store reads, lists and deletes them, and AesCbc checks a key's
 * spec before running a JCE AES/CBC/PKCS5Padding cipher with the key's material. install must run
 * before callers ask for "AndroidKeyStore", and each run starts from an empty map.
 */
package com.draratro.sie.metropolis;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's Android key store (the provider "AndroidKeyStore"), which Robolectric leaves out: its KeyGenerator
 * makes an AES key for a KeyGenParameterSpec and keeps it under the spec's alias, its KeyStore gives, lists and
 * deletes the keys, and a key never leaves it (it has no encoded form): only the store's Cipher
 * (AES/CBC/PKCS7Padding) uses it, for the purposes, block modes and paddings its spec allows, and with an IV of the
 * caller only where the spec does not require randomized encryption. TestMainApplication registers it, with an
 * empty store, as HostCamera is.
 */
public final class HostKeyStore extends Provider {
    /**
     * A concurrent map from alias to key, shared by every Store and Generator instance.
     */
    private static final Map<String, StoreKey> KEYS = new ConcurrentHashMap<>();

    private HostKeyStore() {
        super("AndroidKeyStore", "1.0", "the device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCbc.class.getName());
        // With this attribute, a Cipher requested without naming a provider is bound to this
        // provider only when it is initialised with a StoreKey.
        put("Cipher.AES/CBC/PKCS7Padding SupportedKeyClasses", StoreKey.class.getName());
    }

    static void install() {
        // Keys are cleared, and the provider is removed before it is added again, because
        // addProvider does nothing when a provider of that name is already installed.
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new HostKeyStore());
    }

    /** A key in the store: what its spec allows, and its material, which stays in the store. */
    static final class StoreKey implements SecretKey {
        /**
         * Kept so AesCbc can check purposes, block modes, paddings and the randomized-encryption
         * rule.
         */
        final KeyGenParameterSpec spec;
        private final SecretKeySpec material;

        StoreKey(KeyGenParameterSpec spec, byte[] material) {
            this.spec = spec;
            // Private, so only the enclosing class reaches the material, through AesCbc.
            this.material = new SecretKeySpec(material, KeyProperties.KEY_ALGORITHM_AES);
        }

        @Override public String getAlgorithm() { return KeyProperties.KEY_ALGORITHM_AES; }
        /**
         * With no format and no encoding, the material cannot be read through the Key interface.
         */
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Only KeyGenParameterSpec supported");
            }
            this.spec = (KeyGenParameterSpec) params;
            // A null random gets its own SecureRandom.
            this.random = random == null ? new SecureRandom() : random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            // A spec without a key size reports -1, which gives 128 bits; a size of 256 gives 32
            // random bytes.
            byte[] material = new byte[(spec.getKeySize() == -1 ? 128 : spec.getKeySize()) / 8];
            random.nextBytes(material);
            StoreKey key = new StoreKey(spec, material);
            // A key generated under an existing alias replaces the earlier one.
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Nothing is loaded or saved, but KeyStore still requires load to be called before any
         * other call.
         */
        @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
        /**
         * Keys only enter through Generator, so every stored key carries a spec.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("only keys generated in the store");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("only keys generated in the store");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("only keys generated in the store");
        }
    }

    /** AES/CBC/PKCS7Padding with a key of the store, within what its spec allows. */
    public static final class AesCbc extends CipherSpi {
        private Cipher cipher;

        private void init(int mode, Key key, IvParameterSpec iv, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof StoreKey)) {
                throw new InvalidKeyException("Unsupported key: " + key);
            }
            KeyGenParameterSpec spec = ((StoreKey) key).spec;
            // WRAP counts as encryption; DECRYPT and UNWRAP count as decryption.
            int purpose = mode == Cipher.ENCRYPT_MODE || mode == Cipher.WRAP_MODE ? KeyProperties.PURPOSE_ENCRYPT : KeyProperties.PURPOSE_DECRYPT;
            if ((spec.getPurposes() & purpose) == 0) {
                throw new InvalidKeyException("Key not authorized for this purpose");
            }
            // The spec must list both CBC and PKCS7 padding, whatever else it allows.
            if (!Arrays.asList(spec.getBlockModes()).contains(KeyProperties.BLOCK_MODE_CBC)
                    || !Arrays.asList(spec.getEncryptionPaddings()).contains(KeyProperties.ENCRYPTION_PADDING_PKCS7)) {
                throw new InvalidKeyException("Key not authorized for AES/CBC/PKCS7Padding");
            }
            // A caller's IV is refused only for encryption under a spec that requires randomized
            // encryption; decryption may always pass one.
            if (purpose == KeyProperties.PURPOSE_ENCRYPT && iv != null && spec.isRandomizedEncryptionRequired()) {
                throw new InvalidAlgorithmParameterException("Caller-provided IV not permitted");
            }
            try {
                // JCE's PKCS5Padding is the same padding as PKCS7 for 16-byte AES blocks. This
                // provider registers only the PKCS7 name, so this lookup does not come back to
                // itself.
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            if (iv == null) {
                // Without an IV, the JCE cipher picks a random one when encrypting, and
                // engineGetIV returns it.
                cipher.init(mode, ((StoreKey) key).material, random);
            } else {
                cipher.init(mode, ((StoreKey) key).material, iv, random);
            }
        }

        @Override
        protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            // This overload may only throw InvalidKeyException, so a refused IV is wrapped in one.
            try {
                init(mode, key, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (params != null && !(params instanceof IvParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Only IvParameterSpec supported");
            }
            init(mode, key, (IvParameterSpec) params, random);
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                // AlgorithmParameters are converted to an IvParameterSpec, and a failed conversion
                // is reported as bad parameters.
                init(mode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        /**
         * Mode and padding are fixed by the registered name, so these calls are ignored.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        /**
         * AES's block size.
         */
        @Override protected int engineGetBlockSize() { return 16; }
        /**
         * This and the methods below pass straight to the cipher made by init, so they need an
         * init call first.
         */
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return cipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return cipher.update(input, offset, len); }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
