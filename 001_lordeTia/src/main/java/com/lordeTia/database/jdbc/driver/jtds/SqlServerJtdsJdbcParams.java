/*
 * Reads and edits the semicolon-separated properties of a jTDS SQL Server JDBC URL through a
 * wrapped GenericJdbcParams. It covers the Windows domain, NTLMv2 use, whether string parameters
 * are sent as Unicode, and the ssl mode derived from Encryption. Setters return this for chaining,
 * and toString produces the updated property string.
 */
package com.lordeTia.database.jdbc.driver.jtds;

import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.GenericJdbcParams;
import com.lordeTia.database.jdbc.JdbcUrlParams;

public class SqlServerJtdsJdbcParams implements JdbcUrlParams {
    private static final String SEPARATOR = ";";
    private static final String SSL_PARAM = "ssl";
    private static final String USE_UNICODE_PARAM = "sendStringParametersAsUnicode";
    private static final String DOMAIN_PARAM = "domain";
    private static final String USE_NTLMV2_PARAM = "useNTLMv2";
    public static final String INSTANCE_PARAM = "instance";
    
    private final GenericJdbcParams params;

    public SqlServerJtdsJdbcParams(String params) {
        this.params = new GenericJdbcParams(params, SEPARATOR, SEPARATOR);
    }

    public SqlServerJtdsJdbcParams appendDomain(String domain) {
        params.put(DOMAIN_PARAM, domain);
        return this;
    }

    /**
     * Returns an empty string when no domain property is present.
     */
    public String getDomain() {
        return params.getOrDefault(DOMAIN_PARAM, "");
    }

    public void removeDomain() {
        params.remove(DOMAIN_PARAM);
    }

    /**
     * Any non-empty value counts, so useNTLMv2=false still reports as set.
     */
    public boolean useNtlm2IsSet() {
        String useNTLMv2 = params.get(USE_NTLMV2_PARAM);
        return useNTLMv2 != null && !useNTLMv2.isEmpty();
    }

    /**
     * Writes true only when the current value does not parse as true. Boolean.parseBoolean treats
     * null, "false" and anything other than a case-insensitive "true" as false, so those values
     * get replaced.
     */
    public SqlServerJtdsJdbcParams useNtlm2() {
        String useNTLMv2Value = params.get(USE_NTLMV2_PARAM);
        if (!Boolean.parseBoolean(useNTLMv2Value)) {
            params.put(USE_NTLMV2_PARAM, Boolean.TRUE.toString());
        }
        return this;
    }

    public SqlServerJtdsJdbcParams sendStringsAsUnicode(boolean useUnicode) {
        params.put(USE_UNICODE_PARAM, Boolean.toString(useUnicode));
        return this;
    }

    public boolean useUnicodeEnabled() {
        final String useUnicode = params.get(USE_UNICODE_PARAM);
        // The comparison ignores case, and a missing key (null) yields false.
        return Boolean.TRUE.toString().equalsIgnoreCase(useUnicode);
    }

    @Override
    public SqlServerJtdsJdbcParams useSSL(Encryption encryption) {
        // NONE maps to off, SSL_IF_AVAILABLE to request, SSL to require and
        // SSL_WITH_CERT_VERIFICATION to authenticate. IGNORE has no case, so it leaves any
        // existing ssl property untouched.
        switch (encryption) {
            case NONE:
                params.put(SSL_PARAM, "off");
                break;
            case SSL_IF_AVAILABLE:
                params.put(SSL_PARAM, "request");
                break;
            case SSL:
                params.put(SSL_PARAM, "require");
                break;
            case SSL_WITH_CERT_VERIFICATION:
                params.put(SSL_PARAM, "authenticate");
                break;
        }
        return this;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
