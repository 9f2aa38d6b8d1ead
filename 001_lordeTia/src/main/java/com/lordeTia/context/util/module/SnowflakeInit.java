package com.lordeTia.context.util.module;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start-up step of the Snowflake module: loads the Snowflake JDBC driver class, so it registers
 * itself with DriverManager before any connection pool asks for it. Without the driver on the
 * class path the step only logs.
 */
public class SnowflakeInit {

    static final String DRIVER_CLASS_NAME = "net.snowflake.client.api.driver.SnowflakeDriver";

    private static final Logger logger = LoggerFactory.getLogger(SnowflakeInit.class);

    public void initJdbc() {
        try {
            Class.forName(DRIVER_CLASS_NAME, true, SnowflakeInit.class.getClassLoader());
            logger.debug("Snowflake JDBC driver registered.");
        } catch (ClassNotFoundException | LinkageError e) {
            logger.info("Snowflake JDBC driver not available: {}", e.toString());
        }
    }
}
