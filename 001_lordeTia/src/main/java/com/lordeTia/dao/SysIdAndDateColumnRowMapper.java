/*
 * Maps a JDBC row into a SysIdAndDateColumn, reading the sys id string from column 1 and a
 * timestamp from column 2 through TimestampParser. A non-null timestamp is shifted from the mirror
 * database's data time zone to UTC unless that zone's string already equals UTC, ignoring case.
 */
package com.lordeTia.dao;

import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.utils.TimestampParser;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.TimezoneUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;

public class SysIdAndDateColumnRowMapper implements RowMapper<SysIdAndDateColumn> {

    public static final int SYS_ID_COLUMN_IDX = 1;
    public static final int DATE_COLUMN_IDX = 2;

    /**
     * Both collaborators arrive by Spring field injection, so an instance built with new and never
     * autowired has them null.
     */
    @Autowired
    private TimestampParser timestampParser;

    @Autowired
    private MirrorDbConfiguration mirrorDbConfiguration;

    @Override
    public SysIdAndDateColumn mapRow(ResultSet rs, int rowNum) throws SQLException {
        Date timestamp = timestampParser.getTimestamp(rs, DATE_COLUMN_IDX);

        if (timestamp != null && !"UTC".equalsIgnoreCase(mirrorDbConfiguration.getDataTimeZoneAsString())) {
            timestamp = TimezoneUtils.offsetTimeZone(timestamp, mirrorDbConfiguration.getDataTimeZone(), SncDateHelper.UTC_TIME_ZONE);
        }

        return new SysIdAndDateColumn(rs.getString(SYS_ID_COLUMN_IDX), timestamp);
    }

}
