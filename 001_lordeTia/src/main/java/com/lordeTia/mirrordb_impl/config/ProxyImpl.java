/*
 * Holds the proxy settings for a mirror endpoint as immutable values. The configuration
 * constructor reads the mirror.jdbc.proxy.* properties once, at construction, and the second
 * constructor takes the values directly. The getters only return those values. Anonymity is
 * derived from the user name alone.
 */
package com.lordeTia.mirrordb_impl.config;

import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.config.Proxy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The proxy a mirror endpoint connects through: from the endpoint's mirror.jdbc.proxy.* properties,
 * or from the values a connection test gives. A proxy without a user is anonymous.
 */
public class ProxyImpl implements Proxy {

    private final boolean enabled;
    private final String host;
    private final Integer port;
    private final String user;
    private final String password;
    private final String authScheme;

    /**
     * Spring calls this constructor for the configuration case. Missing properties become false or
     * "", so only the port can be null.
     */
    @Autowired
    public ProxyImpl(DynamicDatabaseProperties properties) {
        this.enabled = properties.getBooleanProperty("mirror.jdbc.proxy.enabled", false);
        this.host = properties.getProperty("mirror.jdbc.proxy.host", "");
        String portValue = properties.getProperty("mirror.jdbc.proxy.port", "");
        // "8080" becomes 8080, while an empty or non-numeric value leaves the port null rather
        // than failing construction.
        this.port = NumberUtils.isCreatable(portValue) ? Integer.valueOf(portValue) : null;
        this.user = properties.getProperty("mirror.jdbc.proxy.user", "");
        this.password = properties.getProperty("mirror.jdbc.proxy.password", "");
        this.authScheme = properties.getProperty("mirror.jdbc.proxy.authScheme", "");
    }

    /**
     * Used for values given directly, such as in a connection test. The auth scheme is always ""
     * here, since there is no parameter for it.
     */
    public ProxyImpl(boolean enabled, String host, Integer port, String user, String password) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.authScheme = "";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public Integer getPort() {
        return port;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getAuthScheme() {
        return authScheme;
    }

    @Override
    public boolean isAnonymous() {
        // A null, empty or whitespace-only user counts as anonymous, whatever the password holds.
        return StringUtils.isBlank(user);
    }
}
