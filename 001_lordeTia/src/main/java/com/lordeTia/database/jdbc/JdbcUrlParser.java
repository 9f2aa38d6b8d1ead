package com.lordeTia.database.jdbc;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;

/**
 * Responsible for parsing JDBC URL and extracting database configuration information.
 * */
public interface JdbcUrlParser {

    /**
     * Parse.
     * */
    DatabaseConnectionInfo parse(DatabaseDriver databaseDriver, String jdbcUrl);

    /**
     * Check if is supported.
     * */
    boolean supports(String jdbcUrl);


}
