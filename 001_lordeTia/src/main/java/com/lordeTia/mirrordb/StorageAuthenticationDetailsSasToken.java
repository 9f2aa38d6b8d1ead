/*
 * Holds a single token string as passed in.
 */
package com.lordeTia.mirrordb;

public class StorageAuthenticationDetailsSasToken implements StorageAuthenticationDetails {

    private final String token;

    public StorageAuthenticationDetailsSasToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
