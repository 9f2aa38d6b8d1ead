package com.lordeTia.database.jdbc.driver.sqlserver;

import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.GenericJdbcParams;
import com.lordeTia.database.jdbc.JdbcUrlParams;

/**
 * Parameters of a Microsoft JDBC driver URL (SQL Server, Synapse, Fabric Warehouse): ";" starts
 * and separates the entries, e.g. ";encrypt=true;databaseName=db".
 */
public class SqlServerJdbcParams implements JdbcUrlParams {
    private static final String SEPARATOR = ";";
    private static final String ENCRYPT_PARAM = "encrypt";
    private static final String TRUST_SERVER_CERTIFICATE_PARAM = "trustServerCertificate";
    private static final String USE_UNICODE_PARAM = "sendStringParametersAsUnicode";
    private static final String DOMAIN_PARAM = "domain";
    private static final String INTEGRATED_SECURITY_PARAM = "integratedSecurity";
    private static final String AUTHENTICATION_SCHEME_PARAM = "authenticationScheme";
    private static final String AUTHENTICATION_PARAM = "authentication";
    private static final String APPLICATION_NAME_PARAM = "applicationName";
    private static final String DATABASE_NAME_PARAM = "databaseName";

    /**
     * Values of the driver's "authentication" parameter.
     */
    public enum Authentication {
        AUTHENTICATION_AD_SERVICE_PRINCIPAL("ActiveDirectoryServicePrincipal");

        private final String value;

        Authentication(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final GenericJdbcParams params;

    public SqlServerJdbcParams(String params) {
        this.params = new GenericJdbcParams(params, SEPARATOR, SEPARATOR, false);
    }

    public SqlServerJdbcParams appendDomain(String domain) {
        params.put(DOMAIN_PARAM, domain);
        return this;
    }

    /**
     * NTLM counts as chosen once the URL names an authentication scheme, whatever its value.
     */
    public boolean useNtlm2IsSet() {
        String scheme = params.get(AUTHENTICATION_SCHEME_PARAM);
        return scheme != null && !scheme.isEmpty();
    }

    /**
     * The Microsoft driver speaks NTLMv2 through integrated security with the NTLM scheme.
     */
    public SqlServerJdbcParams useNtlm2() {
        params.put(INTEGRATED_SECURITY_PARAM, Boolean.TRUE.toString());
        params.put(AUTHENTICATION_SCHEME_PARAM, "NTLM");
        return this;
    }

    public SqlServerJdbcParams sendStringsAsUnicode(boolean useUnicode) {
        params.put(USE_UNICODE_PARAM, Boolean.toString(useUnicode));
        return this;
    }

    /**
     * A null name leaves the URL as it is.
     */
    public SqlServerJdbcParams setApplicationName(String applicationName) {
        if (applicationName != null && !applicationName.isBlank()) {
            params.put(APPLICATION_NAME_PARAM, applicationName);
        }
        return this;
    }

    /**
     * A blank name leaves the URL as it is.
     */
    public SqlServerJdbcParams setDatabaseName(String databaseName) {
        if (databaseName != null && !databaseName.isBlank()) {
            params.put(DATABASE_NAME_PARAM, databaseName);
        }
        return this;
    }

    public SqlServerJdbcParams setAuthentication(Authentication authentication) {
        params.put(AUTHENTICATION_PARAM, authentication.getValue());
        return this;
    }

    @Override
    public SqlServerJdbcParams useSSL(Encryption encryption) {
        // IGNORE keeps whatever the URL already says.
        switch (encryption) {
            case NONE, SSL_IF_AVAILABLE:
                params.put(ENCRYPT_PARAM, "false");
                break;
            case SSL:
                params.put(ENCRYPT_PARAM, "true");
                params.put(TRUST_SERVER_CERTIFICATE_PARAM, "true");
                break;
            case SSL_WITH_CERT_VERIFICATION:
                params.put(ENCRYPT_PARAM, "true");
                params.put(TRUST_SERVER_CERTIFICATE_PARAM, "false");
                break;
            default:
                break;
        }
        return this;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
