/*
 * Fallback JdbcUrlParams that keeps the parameter string as given, turning null into an empty
 * string, and ignores encryption settings, so toString returns that text unchanged.
 */
package com.lordeTia.database.jdbc;

import com.lordeTia.database.Encryption;

import java.util.Objects;

public class GenericJdbcUrlParams implements JdbcUrlParams {

    private final String params;

    public GenericJdbcUrlParams(String params) {
        this.params = Objects.requireNonNullElse(params, "");
    }

    @Override
    public JdbcUrlParams useSSL(Encryption encryption) {
        // no-op
        return this;
    }

    @Override
    public String toString() {
        return params;
    }
}
