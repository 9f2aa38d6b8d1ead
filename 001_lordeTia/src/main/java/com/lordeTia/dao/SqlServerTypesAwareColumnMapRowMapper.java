/*
 * Maps each row to a column map like Spring's ColumnMapRowMapper, but first tries every column as
 * a Timestamp; a null or a failed read falls back to the default value extraction.
 */
package com.lordeTia.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.core.ColumnMapRowMapper;

public class SqlServerTypesAwareColumnMapRowMapper extends ColumnMapRowMapper {

    @Override
    protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
        try {
            Timestamp timestamp = rs.getTimestamp(index);
            if (timestamp != null) {
                return timestamp;
            }
        } catch (SQLException ignorable) {
        }
        return super.getColumnValue(rs, index);
    }
}
