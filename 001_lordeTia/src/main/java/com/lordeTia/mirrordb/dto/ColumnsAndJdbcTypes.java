/*
 * Looks up a column's JDBC type by name; both the eager map and the lazy wrapper provide it.
 */
package com.lordeTia.mirrordb.dto;

import java.sql.JDBCType;

public interface ColumnsAndJdbcTypes {
    JDBCType get(String columnName);
}
