package com.draratro.sie.tesseract.notification.util;

import java.security.GeneralSecurityException;

/**
 * Interface for classes that obfuscate and deobfuscate strings.
 */
public interface Obfuscator {

    /**
     * Obfuscates the given String.
     */
    public String encrypt(String original) throws GeneralSecurityException;

    /**
     * Deobfuscates the given String.
     */
    public String decrypt(String encrypted) throws GeneralSecurityException;

    public interface Creator<T extends Obfuscator> {
    }
}
