/*
 * Keeps the PostgreSQL parameters of a JDBC URL in a GenericJdbcParams and maps between the
 * Encryption setting and the driver's two keys, ssl and sslmode. useSSL writes both keys as a pair
 * and getEncryption reads them back. As long as get returns what put stored, each constant that
 * useSSL writes reads back as itself.
 */
package com.lordeTia.database.jdbc.driver.postgesql;

import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.GenericJdbcParams;
import com.lordeTia.database.jdbc.JdbcUrlParams;

public class PostgreSqlJdbcParams implements JdbcUrlParams {

    private static final String SSL_USE_SSL = "ssl";
    private static final String SSL_MODE = "sslmode";
    private static final String SSL_MODE_NOT_ENCRYPTED = "disable";
    private static final String SSL_MODE_REQUIRE = "require";
    private static final String SSL_MODE_IF_AVAILABLE = "prefer";
    private static final String SSL_MODE_VERIFY_SEVER_CERTIFICATE = "verify-ca";
    private static final String VALUE_TRUE = Boolean.TRUE.toString();
    private static final String VALUE_FALSE = Boolean.FALSE.toString();

    private final GenericJdbcParams params;

    public PostgreSqlJdbcParams(String params) {
        this.params = new GenericJdbcParams(
                params,
                "?",
                "&"
        );
    }

    @Override
    public PostgreSqlJdbcParams useSSL(Encryption encryption) {
        // A null encryption keeps any ssl or sslmode values already parsed from the string.
        if (encryption == null)
            return this;

        // Constants without a case here, such as IGNORE, also leave both keys unchanged.
        switch (encryption) {
            case NONE -> {
                this.params.put(SSL_USE_SSL, VALUE_FALSE);
                this.params.put(SSL_MODE, SSL_MODE_NOT_ENCRYPTED);
            }
            case SSL_IF_AVAILABLE -> {
                this.params.put(SSL_USE_SSL, VALUE_TRUE);
                this.params.put(SSL_MODE, SSL_MODE_IF_AVAILABLE);
            }
            case SSL -> {
                this.params.put(SSL_USE_SSL, VALUE_TRUE);
                this.params.put(SSL_MODE, SSL_MODE_REQUIRE);
            }
            case SSL_WITH_CERT_VERIFICATION -> {
                this.params.put(SSL_USE_SSL, VALUE_TRUE);
                this.params.put(SSL_MODE, SSL_MODE_VERIFY_SEVER_CERTIFICATE);
            }
        }
        return this;
    }

    public Encryption getEncryption() {
        String useSsl = params.get(SSL_USE_SSL);
        String sslMode = params.get(SSL_MODE);
        // When neither key is present, the result is IGNORE, not NONE.
        if (useSsl == null && sslMode == null) {
            return Encryption.IGNORE;
        }
        // Only ssl=true, in any letter case, counts as encrypted, so ssl missing with
        // sslmode=require still gives NONE.
        if (!VALUE_TRUE.equalsIgnoreCase(useSsl)) {
            return Encryption.NONE;
        }
        if (SSL_MODE_VERIFY_SEVER_CERTIFICATE.equalsIgnoreCase(sslMode)) {
            return Encryption.SSL_WITH_CERT_VERIFICATION;
        }
        if (SSL_MODE_REQUIRE.equalsIgnoreCase(sslMode)) {
            return Encryption.SSL;
        }
        // ssl=true with sslmode prefer, missing, or any other value such as verify-full ends up
        // here.
        return Encryption.SSL_IF_AVAILABLE;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
