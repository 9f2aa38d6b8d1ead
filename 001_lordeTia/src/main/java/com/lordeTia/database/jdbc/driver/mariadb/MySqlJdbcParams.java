/*
 * Edits the parameters of a MySQL-style JDBC URL through a GenericJdbcParams built with "?" and
 * "&" separators. It translates Encryption into a single sslMode value and drops the older useSSL
 * and trustServerCertificate flags. MariaDbDriverMigration uses its put, removeAll and contains
 * methods to rewrite parameter strings, and toString renders the result.
 */
package com.lordeTia.database.jdbc.driver.mariadb;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.GenericJdbcParams;
import com.lordeTia.database.jdbc.JdbcUrlParams;

public class MySqlJdbcParams implements JdbcUrlParams {
    private static final String SSL_USE_SSL = "useSSL";
    private static final String SSL_TRUST_CERTIFICATE = "trustServerCertificate";
    private static final String SSL_MODE = "sslMode";

    private static final String SSL_MODE_DISABLE = "disable";
    private static final String SSL_MODE_TRUST = "trust";
    private static final String SSL_MODE_VERIFY_CA = "verify-ca";

    private final GenericJdbcParams params;

    public MySqlJdbcParams() {
        this("");
    }

    public MySqlJdbcParams(String params) {
        this.params = new GenericJdbcParams(params, "?", "&", false);
    }

    @Override
    public MySqlJdbcParams useSSL(Encryption encryption) {
        // Remove the legacy SSL/TLS params, then set the desired sslMode

        params.remove(SSL_USE_SSL);
        params.remove(SSL_TRUST_CERTIFICATE);

        // NONE and IGNORE disable SSL, SSL_IF_AVAILABLE and SSL encrypt while trusting the
        // certificate, and SSL_WITH_CERT_VERIFICATION checks the CA. For example, Encryption.SSL
        // applied to parameters holding useSSL=true leaves sslMode=trust and no useSSL key.
        switch (encryption) {
            case NONE:
            case IGNORE:
                params.put(SSL_MODE, SSL_MODE_DISABLE);
                break;
            case SSL_IF_AVAILABLE:
            case SSL:
                params.put(SSL_MODE, SSL_MODE_TRUST);
                break;
            case SSL_WITH_CERT_VERIFICATION:
                params.put(SSL_MODE, SSL_MODE_VERIFY_CA);
                break;
        }
        return this;
    }

    /**
     * Sets "sslMode" to "disable" only if no "sslMode", "useSSL" or "trustServerCertificate" parameter is present
     * (ignoring case).
     *
     * @return a JDBC params with a new "sslMode" param (if not already configured)
     */
    public MySqlJdbcParams useSslModeDisableUnlessConfigured() {
        if (!params.containsAnyIgnoreCase(SSL_MODE, SSL_USE_SSL, SSL_TRUST_CERTIFICATE)) {
            params.put(SSL_MODE, SSL_MODE_DISABLE);
        }
        return this;
    }

    public MySqlJdbcParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public MySqlJdbcParams removeAll(ImmutableList<String> toRemove) {
        params.removeAll(toRemove);
        return this;
    }

    public boolean contains(String paramName) {
        return params.contains(paramName);
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
