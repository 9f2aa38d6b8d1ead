/*
 * Builds the query-string parameters of an Aurora MySQL JDBC URL on top of a GenericJdbcParams
 * created with "?" and "&" separators. It maps the program's Encryption setting onto the useSSL
 * and trustServerCertificate flags. Each mutator returns this so calls can be chained, and
 * toString renders the accumulated parameters.
 */
package com.lordeTia.database.jdbc.driver.aurora_mysql;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.GenericJdbcParams;
import com.lordeTia.database.jdbc.JdbcUrlParams;

public class AuroraMySqlJdbcParams implements JdbcUrlParams {
    private static final String SSL_USE_SSL = "useSSL";
    private static final String SSL_TRUST_CERTIFICATE = "trustServerCertificate";

    private static final String VALUE_TRUE = Boolean.TRUE.toString();
    private static final String VALUE_FALSE = Boolean.FALSE.toString();

    private final GenericJdbcParams params;

    public AuroraMySqlJdbcParams() {
        this("");
    }

    public AuroraMySqlJdbcParams(String params) {
        this.params = new GenericJdbcParams(params, "?", "&", false);
    }

    @Override
    public AuroraMySqlJdbcParams useSSL(Encryption encryption) {
        // NONE turns SSL off, while IGNORE, SSL_IF_AVAILABLE and SSL all enable SSL but trust the
        // server certificate. Only SSL_WITH_CERT_VERIFICATION sets trustServerCertificate to
        // false. A null encryption makes the switch throw NullPointerException.
        switch (encryption) {
            case NONE:
                params.put(SSL_USE_SSL, VALUE_FALSE);
                params.put(SSL_TRUST_CERTIFICATE, VALUE_TRUE);
                break;
            case IGNORE:
            case SSL_IF_AVAILABLE:
            case SSL:
                params.put(SSL_USE_SSL, VALUE_TRUE);
                params.put(SSL_TRUST_CERTIFICATE, VALUE_TRUE);
                break;
            case SSL_WITH_CERT_VERIFICATION:
                params.put(SSL_USE_SSL, VALUE_TRUE);
                params.put(SSL_TRUST_CERTIFICATE, VALUE_FALSE);
                break;
        }
        return this;
    }

    public AuroraMySqlJdbcParams put(String key, String value) {
        params.put(key, value);
        return this;
    }

    public AuroraMySqlJdbcParams removeAll(ImmutableList<String> toRemove) {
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
