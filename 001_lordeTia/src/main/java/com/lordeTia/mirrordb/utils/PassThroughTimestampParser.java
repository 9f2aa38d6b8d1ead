/*
 * Timestamp parser that hands the column straight to the driver's getTimestamp, with no fallback
 * parsing.
 */
package com.lordeTia.mirrordb.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PassThroughTimestampParser implements TimestampParser {
    @Override
    public Timestamp getTimestamp(ResultSet rs, int columnIdx) throws SQLException {
        return rs.getTimestamp(columnIdx);
    }
}
