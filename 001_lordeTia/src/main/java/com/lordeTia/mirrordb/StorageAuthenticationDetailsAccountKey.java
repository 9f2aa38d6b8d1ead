/*
 * Holds an account key and a secret key exactly as passed in, without validation.
 */
package com.lordeTia.mirrordb;

public class StorageAuthenticationDetailsAccountKey implements StorageAuthenticationDetails {

    private final String accountKey;
    private final String secretKey;

    public StorageAuthenticationDetailsAccountKey(String accountKey, String secretKey) {
        this.accountKey = accountKey;
        this.secretKey = secretKey;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
