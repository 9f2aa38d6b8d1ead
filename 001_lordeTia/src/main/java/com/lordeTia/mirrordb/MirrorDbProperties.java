/*
 * Holds a database type and JDBC URL pair.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.database.DatabaseType;

public interface MirrorDbProperties {

    DatabaseType getDatabaseType();

    String getJdbcUrl();
}
