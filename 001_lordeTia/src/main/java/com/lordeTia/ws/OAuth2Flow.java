package com.lordeTia.ws;

public enum OAuth2Flow {

    /**
     * OAuth2 Client Credentials Flow.
     */
    CLIENT_CREDENTIALS,

    /**
     * OAuth2 Resource Owner Password Credentials Flow.
     */
    RESOURCE_OWNER_PASSWORD_CREDENTIALS;

    /**
     * Null or empty gives null. Other text is upper-cased and must name a constant exactly, or
     * valueOf throws IllegalArgumentException.
     */
    public static OAuth2Flow fromString(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return valueOf(value.toUpperCase());
    }

}
