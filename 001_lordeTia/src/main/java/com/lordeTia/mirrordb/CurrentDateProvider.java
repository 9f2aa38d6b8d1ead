/*
 * Returns the current time in the representation the configured mirror target expects.
 * getCurrentDate applies its checks in a fixed order: a non-database target writing Parquet with
 * TIMESTAMP_MILLIS gets epoch milliseconds; any other non-database target gets a string formatted
 * in the configured data time zone; databases other than snowflake get a Calendar; snowflake gets
 * a Calendar when either audit date column is marked for conversion, and otherwise a UTC string.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.mirror.migration.impl.parquet.ParquetConfig;
import com.lordeTia.service.mirror.migration.impl.parquet.ParquetDateTimeFormat;
import com.lordeTia.util.SncDateHelper;

import java.util.Calendar;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides the current date in the form expected by the mirror database or file format.
 */

@Component
public class CurrentDateProvider {

    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Autowired
    private SncDateHelper sncDateHelper;

    @Autowired
    private MirrorDbConfiguration mirrorDbConfiguration;

    @Autowired
    private ParquetConfig parquetConfig;

    /**
     * Passing a null data format means the Parquet branch is never taken.
     */
    public Object getCurrentDate(MirrorColumns mirrorColumns) {
        return getCurrentDate(mirrorColumns, null);
    }

    public Object getCurrentDateForIntermediaryFile() {
        // Formats in UTC whatever data time zone is configured, since only the instant from the
        // calendar is used.
        return sncDateHelper.formatDate(getCalendar().getTime(), SncDateHelper.UTC_TIME_ZONE);
    }

    public Object getCurrentDate(MirrorColumns mirrorColumns, final DataFormat dataFormat) {
        final Calendar calendar = this.getCalendar();

        // Only DatabaseType.isDatabase decides this; any other target type is handled as a file
        // system.
        boolean isFileSystem = !DatabaseType.isDatabase(mirrorDbConfiguration.getMirrorDbType());

        if(isFileSystem && dataFormat == DataFormat.PARQUET_FILES) {
            if(parquetConfig.getParquetDateTimeFormat() == ParquetDateTimeFormat.TIMESTAMP_MILLIS) { // timestamp in utc
                // Epoch milliseconds of a fresh Date, so no time zone affects the value.
                return this.getCurrentDateAsDate().getTime();
            }
        }

        if(isFileSystem) {
            return sncDateHelper.formatDate(calendar.getTime(), mirrorDbConfiguration.getDataTimeZone());
        }
        if(!"snowflake".equalsIgnoreCase(mirrorDbConfiguration.getMirrorDbCode())) {
            return calendar;
        }
        if(mirrorColumns.shouldBeConverted(MirrorColumn.getCreatedOnAuditColumn(auditColumnsConfig).getName())) {
            return calendar;
        }
        if(mirrorColumns.shouldBeConverted(MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig).getName())) {
            return calendar;
        }

        return sncDateHelper.formatDate(calendar.getTime(), SncDateHelper.UTC_TIME_ZONE);
    }

    private Calendar getCalendar() {
        // Each call reads the clock again, so two calls during one operation can yield different
        // times.
        Date now = new Date();

        // calendar in the configured data time zone
        return sncDateHelper.convertDateToTimeZoneCalendar(now, mirrorDbConfiguration.getDataTimeZoneAsString());
    }

    public Date getCurrentDateAsDate() {
        return new Date();
    }

}
