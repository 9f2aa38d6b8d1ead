/*
 * Builds the query parameters of a Snowflake JDBC URL on a GenericJdbcParams: the setters write
 * database, schema and proxy keys, and the private-key methods check, read or drop the key-file
 * settings. Every method changes the one shared params object and returns this, so toString
 * renders the result of all calls made so far.
 */
package com.lordeTia.database.jdbc.driver.snowflake;

import com.lordeTia.database.Encryption;
import com.lordeTia.database.jdbc.GenericJdbcParams;
import com.lordeTia.database.jdbc.JdbcUrlParams;

import java.util.Optional;

import net.snowflake.client.internal.core.SFSessionProperty;

public class SnowflakeJdbcParams implements JdbcUrlParams {

    private static final String DATABASE = "db";
    private static final String SCHEMA = "schema";
    private static final String USE_PROXY = "useProxy";
    private static final String PROXY_HOST = "proxyHost";
    private static final String PROXY_PORT = "proxyPort";
    private static final String PROXY_USER = "proxyUser";
    private static final String PROXY_PASSWORD = "proxyPassword";
    /**
     * Taking these two key names from the driver's SFSessionProperty keeps them equal to the names
     * the driver itself reads.
     */
    private static final String PRIVATE_KEY_FILE = SFSessionProperty.PRIVATE_KEY_FILE.getPropertyKey();
    private static final String PRIVATE_KEY_PWD = SFSessionProperty.PRIVATE_KEY_PWD.getPropertyKey();

    private final GenericJdbcParams params;

    public SnowflakeJdbcParams(String params) {
        this.params = new GenericJdbcParams(
                params,
                "?",
                "&"
        );
    }

    @Override
    public JdbcUrlParams useSSL(Encryption encryption) {
        return this;
    }

    public JdbcUrlParams useSchema(String schema) {
        return useParam(SCHEMA, schema);
    }

    public JdbcUrlParams useProxy(Boolean useProxy) {
        // A null Boolean writes useProxy=false instead of leaving the key out.
        useParam(USE_PROXY, Boolean.toString(useProxy != null && useProxy));
        return this;
    }

    public JdbcUrlParams useProxy(String host, Integer port, String user, String password) {
        useParam(USE_PROXY, Boolean.TRUE.toString());
        useParam(PROXY_HOST, host);
        // Host is always passed to put, even when null. Port, user and password are written only
        // when given, and user and password only when non-empty; otherwise any earlier values of
        // those keys remain.
        if (port != null) {
            useParam(PROXY_PORT, port.toString());
        }
        if (user != null && !"".equals(user)) {
            useParam(PROXY_USER, user);
        }
        if (password != null && !"".equals(password)) {
            useParam(PROXY_PASSWORD, password);
        }
        return this;
    }

    public JdbcUrlParams useDatabase(String database) {
        return useParam(DATABASE, database);
    }

    public JdbcUrlParams useAuthenticationSchema(Optional<SnowflakeAuthenticationChoice> optionalAuthentication) {
        optionalAuthentication.ifPresent(authenticationChoice -> {
            // Only USERNAME_PASSWORD changes anything: it removes both private-key keys so the URL
            // no longer carries them. An empty Optional, KEY_PAIR or PAT leave the parameters as
            // they are, and the Optional itself must not be null.
            if (authenticationChoice == SnowflakeAuthenticationChoice.USERNAME_PASSWORD) {
                removePrivateKeyParams();
            }
        });
        return this;
    }

    public JdbcUrlParams removePrivateKeyParams() {
        this.params.remove(PRIVATE_KEY_FILE);
        this.params.remove(PRIVATE_KEY_PWD);
        return this;
    }

    public boolean containsPrivateKeyFile() {
        return params.contains(PRIVATE_KEY_FILE);
    }

    public String getPrivateKeyFile() {
        return params.get(PRIVATE_KEY_FILE);
    }

    public boolean containsPrivateKeyPassword() {
        return params.contains(PRIVATE_KEY_PWD);
    }

    public String getPrivateKeyPassword() {
        return params.get(PRIVATE_KEY_PWD);
    }

    private SnowflakeJdbcParams useParam(String paramName, String value) {
        this.params.put(paramName, value);
        return this;
    }

    @Override
    public String toString() {
        return params.toString();
    }
}
