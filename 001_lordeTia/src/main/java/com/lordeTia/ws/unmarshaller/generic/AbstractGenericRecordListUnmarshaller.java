/*
 * Shared base for generic record-list unmarshallers: it creates the target list and converts each
 * raw cell string into the value stored in a mirror table. prepareValue strips characters first
 * and then picks a path from the column's metadata. Unknown columns and display-value columns keep
 * the stripped string, and date columns marked for conversion become a Calendar and return at
 * once. Other date columns may be reformatted into the mirror database's data time zone, and
 * whatever remains goes through the database's DataConverter. The after-hooks log missing columns
 * per row and, once all rows are parsed, run the parsing callback before the summary log.
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.MirrorDbConfigurationNoop;
import com.lordeTia.service.mirror.dialect.data.converter.DataConverter;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.util.reflection.ReflectionUtils;
import com.lordeTia.ws.impl.common.CharStrippingConverter;
import com.lordeTia.ws.impl.common.UnmarshallingLogger;
import com.lordeTia.ws.unmarshaller.AbstractRecordListUnmarshaller;
import com.lordeTia.ws.unmarshaller.data.AbstractRecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;

public abstract class AbstractGenericRecordListUnmarshaller<T extends RecordList> implements GenericRecordListUnmarshaller<T> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private UnmarshallingLogger unmarshallingLogger;

    @Autowired
    private SncDateHelper sncDateHelper;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * When true, glide_duration columns skip the reformatting into the data time zone in
     * prepareValue and reach the DataConverter as received.
     */
    @Value("${lordeTia.mirrorTable.storeGlideDurationAsNumber}")
    private boolean storeGlideDurationAsNumber;

    /**
     * Same rule as storeGlideDurationAsNumber, applied to timer columns.
     */
    @Value("${lordeTia.mirrorTable.storeTimerAsNumber}")
    private boolean storeTimerAsNumber;

    @Autowired
    private AbstractRecordListUnmarshaller.AfterParsingCallback afterParsingCallback;

    @Autowired
    private MissingColumnsLogger missingColumnsLogger;

    @Autowired
    private CharStrippingConverter charStrippingConverter;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Override
    public T newInstance(UnmarshallerData unmarshallerData) {
        T records = ReflectionUtils.newInstance(getTargetClass());
        if (unmarshallerData != null) {
            // The cast assumes every non-null unmarshallerData is an
            // AbstractRecordListUnmarshallerData; any other UnmarshallerData implementation raises
            // ClassCastException here.
            MirrorColumns columns = ((AbstractRecordListUnmarshallerData<?>) unmarshallerData).getTableColumns();
            if (columns != null) {
                records.setColumns(columns.getCopy());
            }
        }
        return records;
    }

    @Override
    public Object prepareValue(final String tableName, final String columnName, String value, final MirrorColumns columns, final Map<String, MirrorColumn> mirrorColumnsByOriginalName, final Long mirrorDbId, final DataFormat dataFormat) {
        logger.trace("Converting a value of a column: {}", columnName);
        unmarshallingLogger.start(tableName, columnName, value);

        // Stripping runs before any lookup, so every return path, including the unknown-column
        // one, yields the stripped value.
        value = charStrippingConverter.convertValue(tableName, columnName, value);

        Object retValue = value;

        // An absent entry means the column has no metadata here, so the stripped string is
        // returned with no type conversion.
        MirrorColumn column = mirrorColumnsByOriginalName.get(columnName);
        if (column == null) {
            unmarshallingLogger.columnIsNull(tableName, columnName);
            return returnValue(columnName, retValue);
        }
        unmarshallingLogger.columnInfo(tableName, columnName, column);
        // Display-value columns return the stripped text as it is, before any mirror database
        // lookup, so they never reach date handling or the DataConverter.
        if (column.getOriginalName() != null && column.isHoldsDisplayValue()) {
            unmarshallingLogger.columnIsDisplayValueHolder(tableName, columnName, column);
            return returnValue(columnName, value);
        }

        // A null mirrorDbId yields a null wrapper. The configuration then falls back to
        // MirrorDbConfigurationNoop, and the data converter is whatever
        // MirrorDatabaseWrapper.getDataConverter gives for a null wrapper.
        final MirrorDatabaseWrapper mirrorDatabaseWrapper = getMirrorDatabaseWrapper(mirrorDbId);
        final DataConverter dataConverter = MirrorDatabaseWrapper.getDataConverter(mirrorDatabaseWrapper, dataFormat);
        final MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper != null ? mirrorDatabaseWrapper.getMirrorDbConfiguration() : new MirrorDbConfigurationNoop();
        // Columns marked for conversion, except schedule_date_time, become a Calendar: datetime
        // columns use the data time zone and others use UTC. Returning here skips the
        // DataConverter, so the cell leaves as a Calendar, or as null for a null or empty value.
        if (columns != null && columns.shouldBeConverted(columnName) && !"schedule_date_time".equalsIgnoreCase(column.getSnowType())) {
            unmarshallingLogger.convertingToCalendar(tableName, columnName, column);
            if (columns.isDatetime(columnName)) {
                retValue = convertToCalendar(column.getSnowType(), value, mirrorDbConfiguration.getDataTimeZone());
            } else {
                retValue = convertToCalendar(column.getSnowType(), value, SncDateHelper.UTC_TIME_ZONE);
            }
            unmarshallingLogger.convertingToCalendar(tableName, columnName, column, retValue);
            return returnValue(columnName, retValue);
        } else if (columns != null && columns.isDatetime(columnName) && !columns.shouldBeConverted(columnName) && !"UTC".equalsIgnoreCase(mirrorDbConfiguration.getDataTimeZoneAsString()) && !"schedule_date_time".equalsIgnoreCase(column.getSnowType())) {
            // Reached for datetime columns not marked for conversion while the data time zone is
            // not UTC: the text is parsed and rewritten as a string in that zone, so it still
            // flows into the DataConverter below.
            boolean isGlideDuration = "glide_duration".equalsIgnoreCase(column.getSnowType());
            boolean isTimer = "timer".equalsIgnoreCase(column.getSnowType());
            // The rewrite is skipped only for a glide_duration column when
            // storeGlideDurationAsNumber is set, or for a timer column when storeTimerAsNumber is
            // set; for example, a timer column with the flag false is still rewritten.
            if ((!isGlideDuration || !storeGlideDurationAsNumber) && (!isTimer || !storeTimerAsNumber)) {
                Calendar cal = convertToCalendar(column.getSnowType(), value, mirrorDbConfiguration.getDataTimeZone());
                // convertToCalendar returns null for a null or empty value, and in that case
                // retValue keeps the stripped text.
                if (cal != null) {
                    retValue = sncDateHelper.formatDate(cal.getTime(), mirrorDbConfiguration.getDataTimeZone());
                    unmarshallingLogger.convertingToCalendarAndBackToString(tableName, columnName, column, value, retValue);
                }
            }
        }

        if (column.getSnowType() != null) {
            unmarshallingLogger.startValueConversion(tableName, columnName, column.getSnowType(), value);
            // The cast to String holds because the Calendar branch has already returned; the flags
            // argument carries the datetime and convert bits.
            retValue = dataConverter.convertData(column.getSnowType(), getDataConverterFlags(columnName, columns), (String) retValue, unmarshallingLogger.dataConvertedCallback(tableName, columnName));
            unmarshallingLogger.finishedValueConversion(tableName, columnName, retValue);
        }

        unmarshallingLogger.unmarshalled(tableName, columnName, column.getSnowType(), value, retValue);

        return returnValue(columnName, retValue);
    }

    // Bit flags for the data converter: 1 = datetime column, 2 = column should be converted
    private int getDataConverterFlags(String columnName, MirrorColumns mirrorColumns) {
        // Worked example: a datetime column that should be converted gives 1 + 2 = 3, a converted
        // non-datetime column gives 2, and null mirrorColumns gives 0.
        int flags = 0;
        if (mirrorColumns == null) {
            return flags;
        }
        if (mirrorColumns.isDatetime(columnName)) {
            flags++;
        }
        if (mirrorColumns.shouldBeConverted(columnName)) {
            flags += 2;
        }
        return flags;
    }

    private Object returnValue(String columnName, Object value) {
        logger.trace("Converted a value of a column: {}", columnName);
        return value;
    }

    private Calendar convertToCalendar(final String dateType, final String value, TimeZone timeZone) {
        if (value == null || "".equals(value)) {
            return null;
        }

        Date date;
        // glide_date columns are always parsed as date-only, while other types depend on the
        // helper's check of the value's own shape.
        if ("glide_date".equals(dateType) || sncDateHelper.isDateWithoutTime(value)) {
            date = sncDateHelper.parseDateWithoutTime(value);
        } else {
            date = sncDateHelper.parseDate(value);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(date);

        return calendar;
    }

    private MirrorDatabaseWrapper getMirrorDatabaseWrapper(Long mirrorDbId) {
        if (mirrorDbId == null) {
            // A missing id is tolerated only while the wizard.finished property is false or
            // absent; once it is true, Spring's Assert.isTrue throws IllegalArgumentException with
            // this message.
            Assert.isTrue(propertiesAccessor.getProperty("wizard.finished", Boolean.class, false) == false, "MirrorDbId must not be null.");
            return null;
        }
        return mirrorDatabases.findByMirrorDbId(mirrorDbId);
    }

    @Override
    public void afterValuesPrepared(RecordRow record, MirrorColumns mirrorColumns, StringList mirrorColumnsOriginalNames, UnmarshallerContext ctx) {
        missingColumnsLogger.log(record, mirrorColumns, mirrorColumnsOriginalNames, ctx);
    }

    @Override
    public void afterAllRecordsParsed(T records, UnmarshallerContext ctx) {
        // The parsing callback runs on the complete list before the missing-column summary is
        // logged.
        afterParsingCallback.afterParsing(records);
        missingColumnsLogger.logSummary(records, ctx);
    }

    abstract Class<T> getTargetClass();

    public void setSncDateHelper(SncDateHelper sncDateHelper) {
        this.sncDateHelper = sncDateHelper;
    }

    public void setStoreGlideDurationAsNumber(boolean storeGlideDurationAsNumber) {
        this.storeGlideDurationAsNumber = storeGlideDurationAsNumber;
    }

    public void setAfterParsingCallback(AbstractRecordListUnmarshaller.AfterParsingCallback afterParsingCallback) {
        this.afterParsingCallback = afterParsingCallback;
    }

    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    public void setMissingColumnsLogger(MissingColumnsLogger missingColumnsLogger) {
        this.missingColumnsLogger = missingColumnsLogger;
    }

    public void setCharStrippingConverter(CharStrippingConverter charStrippingConverter) {
        this.charStrippingConverter = charStrippingConverter;
    }

    public void setUnmarshallingLogger(UnmarshallingLogger unmarshallingLogger) {
        this.unmarshallingLogger = unmarshallingLogger;
    }
}
