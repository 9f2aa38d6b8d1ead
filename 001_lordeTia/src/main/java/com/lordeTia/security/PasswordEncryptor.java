package com.lordeTia.security;

/**
 * Encrypts and decrypts the secrets held in the properties files and the configuration database.
 * The property key is bound to the encrypted value, so a value decrypts only under the key it was
 * encrypted for.
 */
public interface PasswordEncryptor {

    /**
     * Returns the encrypted form of the value. Null, empty and already encrypted values are returned
     * unchanged, so the call can be repeated on every start.
     */
    String encrypt(String value, String key);

    /**
     * Returns the plain form of an encrypted value. Values that are not encrypted are returned
     * unchanged.
     */
    String decrypt(String value, String key);

    boolean isEncrypted(String value);
}
