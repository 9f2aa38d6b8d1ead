/*
 * Reads a datetimeoffset column by parsing its string form with the offset-aware pattern, so the
 * offset decides the instant. Text that doesn't match falls back to the driver's getTimestamp.
 */
package com.lordeTia.mirrordb.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.format.DateTimeParseException;

public class DateTimeOffsetTimestampParserForSqlServer implements TimestampParser {
    @Override
    public Timestamp getTimestamp(ResultSet rs, int columnIdx) throws SQLException {
        try {
            return SqlServerTimestampParsingUtils.parseDateTimeOffsetToTimestamp(rs.getString(columnIdx));
        } catch (DateTimeParseException e) {
            return rs.getTimestamp(columnIdx);
        }
    }
}
