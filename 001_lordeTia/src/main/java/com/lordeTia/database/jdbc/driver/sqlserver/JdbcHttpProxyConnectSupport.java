package com.lordeTia.database.jdbc.driver.sqlserver;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.mirrordb.config.Proxy;

import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Opt-in support for making a JDBC database connection go through the HTTP CONNECT proxy
 * by means of the {@link JdbcHttpProxyConnect} socket factory.
 *
 * Enable it with a 'true' value of the {@code mirror.<driver>.jdbc.useHttpConnectProxy} property.
 */
public final class JdbcHttpProxyConnectSupport {

    private static final Logger logger = LoggerFactory.getLogger(JdbcHttpProxyConnectSupport.class);

    /**
     * Drivers which open the database connection with a {@link java.net.Socket} of a configurable
     * socket factory.
     */
    private static final Set<DatabaseDriver> SUPPORTED_DRIVERS = Set.of(
            DatabaseDriver.MSSQL_MICROSOFT,
            DatabaseDriver.FABRIC_WAREHOUSE
    );

    static final String SOCKET_FACTORY_CLASS = "socketFactoryClass";
    static final String SOCKET_FACTORY_CONSTRUCTOR_ARG = "socketFactoryConstructorArg";

    private JdbcHttpProxyConnectSupport() {
    }

    /**
     * Name of the configuration property which enables the HTTP CONNECT proxy of a database driver.
     */
    public static String propertyName(DatabaseDriver databaseDriver) {
        return "mirror." + databaseDriver + ".jdbc.useHttpConnectProxy";
    }

    public static boolean isSupported(DatabaseDriver databaseDriver) {
        return SUPPORTED_DRIVERS.contains(databaseDriver);
    }

    /**
     * Makes the database connection described by the connection properties go through the given
     * HTTP CONNECT proxy. Does nothing, if the switch is not set.
     */
    public static void applyIfRequested(
            Properties connectionProperties,
            DatabaseDriver databaseDriver,
            Proxy proxy,
            boolean requested) {
        // The checks run in order: the switch, then driver support, then the proxy tick. Only the
        // last branch changes the properties.
        if (!requested)
            return;
        if (!isSupported(databaseDriver)) {
            logger.warn("Property '{}' is set, but the {} driver cannot connect through an HTTP proxy. " +
                            "The property is ignored.",
                    propertyName(databaseDriver), databaseDriver);
            return;
        }
        if (proxy != null && proxy.isEnabled()) {
            connectionProperties.setProperty(SOCKET_FACTORY_CLASS, JdbcHttpProxyConnect.class.getName());
            // Only host:port goes into the connection properties. Credentials are registered
            // separately in the socket factory's JVM-wide map. toConstructorArg also validates
            // host and port before registerCredentials unboxes the port.
            connectionProperties.setProperty(SOCKET_FACTORY_CONSTRUCTOR_ARG, toConstructorArg(proxy));
            // Only a non-empty user registers credentials. A null password becomes empty.
            if (StringUtils.isNotEmpty(proxy.getUser())) {
                // The host is trimmed here as in toConstructorArg, so the registration key matches
                // the proxy address the factory parses.
                JdbcHttpProxyConnect.registerCredentials(proxy.getHost().trim(), proxy.getPort(),
                        proxy.getUser(), StringUtils.defaultString(proxy.getPassword()));
            }
            logger.info("The database connection ({}) goes through the HTTP proxy {}:{} " +
                    "(HTTP CONNECT).", databaseDriver, proxy.getHost(), proxy.getPort());
        } else {
            logger.info("Property '{}' is set, but 'Use Proxy' is not ticked for the database. " +
                            "The database connection does not use a proxy.",
                    propertyName(databaseDriver));
        }
    }

    /**
     * @return proxy as constructor argument {@code host:port} of the
     * {@link JdbcHttpProxyConnect} socket factory
     */
    static String toConstructorArg(Proxy proxy) {
        Assert.isTrue(StringUtils.isNotBlank(proxy.getHost()),
                "The proxy host must be set to connect the database through the proxy.");
        Integer port = proxy.getPort();
        Assert.isTrue(port != null && port > 0 && port <= 65535,
                "The proxy port must be between 1 and 65535 to connect the database through the proxy.");
        return proxy.getHost().trim() + ":" + port;
    }
}
