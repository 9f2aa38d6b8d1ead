/*
 * Reads a SQL Server column through the driver's getTimestamp, and only if that throws
 * SQLException reparses the column's string form with the datetimeoffset pattern.
 */
package com.lordeTia.mirrordb.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DateTime2TimestampParserForSqlServer implements TimestampParser {
    @Override
    public Timestamp getTimestamp(ResultSet rs, int columnIdx) throws SQLException {
        try {
            return rs.getTimestamp(columnIdx);
        } catch (SQLException e) {
            return SqlServerTimestampParsingUtils.parseDateTimeOffsetToTimestamp(rs.getString(columnIdx));
        }
    }
}
