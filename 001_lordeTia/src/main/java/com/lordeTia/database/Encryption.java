/*
 * Lists the connection encryption modes: SSL and SSL_WITH_CERT_VERIFICATION count as requiring
 * SSL, and fromString parses a name with a fallback.
 */
package com.lordeTia.database;

public enum Encryption {

    IGNORE,
    NONE,
    SSL_IF_AVAILABLE,
    SSL,
    SSL_WITH_CERT_VERIFICATION;

    public boolean isSslRequired() {
        return this == SSL || this == SSL_WITH_CERT_VERIFICATION;
    }

    public static Encryption fromString(String str, Encryption defaultEncryption) {
        if (str == null) {
            return defaultEncryption;
        }
        try {
            // valueOf is case-sensitive, so "ssl" or an unknown name falls back to the default.
            return Encryption.valueOf(str);
        } catch (Exception ex) {
            return defaultEncryption;
        }
    }
}
