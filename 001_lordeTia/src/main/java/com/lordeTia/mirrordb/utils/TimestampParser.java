/*
 * Strategy for reading a Timestamp from the result set column at a given index.
 */
package com.lordeTia.mirrordb.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public interface TimestampParser {

    Timestamp getTimestamp(ResultSet rs, int columnIdx) throws SQLException;
}
