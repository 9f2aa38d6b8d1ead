/*
 * Edits the semicolon-separated settings of an H2 JDBC URL held in a GenericJdbcParams, turning
 * MVCC, case-insensitive identifiers and LEGACY mode on or off. Turning a setting on writes it
 * with the value "true", or MODE=LEGACY for the mode. Turning it off removes the key entirely
 * rather than writing false. Encryption is accepted through the shared JdbcUrlParams interface but
 * has no effect, and every setter returns this for chaining.
 */
package com.lordeTia.database.jdbc.driver.h2;

import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.GenericJdbcParams;
import com.lordeTia.database.jdbc.JdbcUrlParams;

public class H2JdbcParams implements JdbcUrlParams {
    public static final String SEPARATOR = ";";

    private static final String PARAM_MVCC = "MVCC";
    private static final String PARAM_MODE = "MODE";
    private static final String PARAM_VALUE_MODE_LEGACY = "LEGACY";
    private static final String PARAM_CASE_INSENSITIVE_IDENTIFIERS = "CASE_INSENSITIVE_IDENTIFIERS";

    private final GenericJdbcParams params;

    public H2JdbcParams(String params) {
        this.params = new GenericJdbcParams(params, SEPARATOR, SEPARATOR);
    }

    public H2JdbcParams useMvcc(boolean useMvcc) {
        return addOrRemoveTrueParam(PARAM_MVCC, useMvcc);
    }

    public H2JdbcParams useCaseInsensitiveIdentifiers(boolean useCaseInsensitiveIdentifiers) {
        return addOrRemoveTrueParam(PARAM_CASE_INSENSITIVE_IDENTIFIERS, useCaseInsensitiveIdentifiers);
    }

    /**
     * Disabling removes the MODE key whatever its value, so a mode other than LEGACY that came
     * with the original string is dropped as well.
     */
    public H2JdbcParams useLegacyMode(boolean useLegacyMode) {
        if (useLegacyMode) {
            addParam(PARAM_MODE, PARAM_VALUE_MODE_LEGACY);
        } else {
            removeParam(PARAM_MODE);
        }
        return this;
    }

    @Override
    public H2JdbcParams useSSL(Encryption encryption) {
        // Encryption settings are ignored for H2
        return this;
    }

    @Override
    public String toString() {
        return params.toString();
    }

    /**
     * Shared by the boolean setters: true writes param=true and false removes the key, so these
     * setters never write an explicit false.
     */
    private H2JdbcParams addOrRemoveTrueParam(String param, boolean add) {
        return add ? addTrueParam(param) : removeParam(param);
    }

    private H2JdbcParams addTrueParam(String param) {
        params.put(param, "true");
        return this;
    }

    private H2JdbcParams addParam(String param, String value) {
        params.put(param, value);
        return this;
    }

    private H2JdbcParams removeParam(String param) {
        params.remove(param);
        return this;
    }
}
