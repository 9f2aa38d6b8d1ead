package com.lordeTia.dao;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.springframework.jdbc.core.ColumnMapRowMapper;

/**
 * Oracle drivers return their own classes for dates, timestamps (with time zone) and CLOBs. This
 * mapper reads those columns as java.sql.Timestamp and String instead.
 */
public class OracleTypesAwareColumnMapRowMapper extends ColumnMapRowMapper {

    /** oracle.jdbc.OracleTypes.TIMESTAMPTZ and TIMESTAMPLTZ. */
    private static final int ORACLE_TIMESTAMP_TZ = -101;
    private static final int ORACLE_TIMESTAMP_LTZ = -102;

    @Override
    protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int type = metaData.getColumnType(index);
        return switch (type) {
            case Types.DATE, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE, ORACLE_TIMESTAMP_TZ, ORACLE_TIMESTAMP_LTZ -> rs.getTimestamp(index);
            case Types.CLOB, Types.NCLOB -> rs.getString(index);
            default -> super.getColumnValue(rs, index);
        };
    }
}
