package com.lordeTia.context.util.module;

/**
 * Start-up step of the Snowflake module, run with the other JVM-wide settings before any context
 * (and so before the Snowflake JDBC driver) is created: the driver picks its logger when it first
 * loads, so its logging is routed to SLF4J here unless a logger is configured already.
 */
public class SnowflakeInit {

    static final String LOGGER_IMPL_PROPERTY = "net.snowflake.jdbc.loggerImpl";
    static final String SLF4J_LOGGER = "net.snowflake.client.internal.log.SLF4JLogger";

    public void initJdbc() {
        if (System.getProperty(LOGGER_IMPL_PROPERTY) == null) {
            System.setProperty(LOGGER_IMPL_PROPERTY, SLF4J_LOGGER);
        }
    }
}
