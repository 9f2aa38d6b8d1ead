package com.lordeTia.ws.impl.common;

import com.google.common.collect.ImmutableSetMultimap;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.dialect.data.converter.DataConverter;
import com.lordeTia.util.StringUtilsExtension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * A class that provides utility methods that log unmarshalling operations.
 * Debugging convenience
 */
public class UnmarshallingLogger {

    private static final Logger logger = LoggerFactory.getLogger(UnmarshallingLogger.class);

    /**
     * Logger
     */
    @Autowired
    private TaskLogger taskLogger;

    /**
     * Maps table name to the original column names chosen for diagnostic logging. An empty map
     * turns all of it off. The map is only ever swapped whole by setUnmarshallingColumns, never
     * changed in place.
     */
    private ImmutableSetMultimap<String, String> map = ImmutableSetMultimap.of();

    /**
     * Am I interested in this column?
     *
     * @param table  table name
     * @param column orig column name
     * @return true if yes, false otherwise
     */
    private boolean enabled(String table, String column) {
        // An empty map returns before any lookup, and a null table or column never matches.
        if (!map.isEmpty() && table != null && column != null) {
            // Both names must equal a configured pair exactly. A table listed with other columns
            // does not match.
            return map.containsKey(table) && map.get(table).contains(column);
        }
        return false;
    }

    /**
     * Is diagnostic logging enabled
     *
     * @return boolean if enabled
     */
    public boolean enabled() {
        return !map.isEmpty();
    }

    /**
     * Logs start of the value conversion for the table and column
     *
     * @param tableName table
     * @param colName   name
     * @param type      data type
     * @param value     value to convert
     */
    public void startValueConversion(String tableName, String colName, String type, String value) {
        // Every logging method returns here unless this table and column pair was configured, so
        // values are only turned into strings for chosen columns.
        if (!enabled(tableName, colName)) return;
        taskLogger.log("Unmarshalling: Staring value conversion. Type: %s, column: '%s', value: '%s'",
                type, colName, asString(value), this.getClass());
    }

    /**
     * Logs finished of the value conversion for the table and column
     *
     * @param tableName      table
     * @param colName        name
     * @param convertedValue value to convert
     */
    public void finishedValueConversion(String tableName, String colName, Object convertedValue) {
        if (!enabled(tableName, colName)) return;
        taskLogger.log("Unmarshalling: Finished value conversion. Converted value: '%s'",
                asString(convertedValue), this.getClass());
    }

    /**
     * Logs string value was unmarshalled
     *
     * @param tableName      table
     * @param colName        name
     * @param snowType       snow type
     * @param strVal         value
     * @param convertedValue value to convert
     */
    public void unmarshalled(String tableName, String colName, String snowType, String strVal, Object convertedValue) {
        if (!enabled(tableName, colName)) return;
        taskLogger.log("Unmarshalling: Value unmarshalled. Column: '%s', type: '%s', value: '%s', unmarshalled value: '%s'",
                colName, snowType, asString(strVal), asString(convertedValue), this.getClass());
    }

    /**
     * Logs column was null
     *
     * @param tableName table
     * @param colName   name
     */
    public void columnIsNull(String tableName, String colName) {
        if (!enabled(tableName, colName)) return;
        taskLogger.log("Unmarshalling: Column is null. Table: %s, column: %s", tableName, colName, this.getClass());
    }

    /**
     * Logs start
     *
     * @param tableName table
     * @param colName   name
     * @param strVal    value
     */
    public void start(String tableName, String colName, String strVal) {
        if (!enabled(tableName, colName)) return;
        taskLogger.log("Unmarshalling: Start. Table: %s, column: %s, value: %s", tableName, colName, asString(strVal), this.getClass());
    }

    /**
     * Logs column info
     *
     * @param tableName table
     * @param colName   name
     * @param column    column info
     */
    public void columnInfo(String tableName, String colName, MirrorColumn column) {
        if (!enabled(tableName, colName)) return;
        // The column is only dereferenced after the check, so a null column is tolerated for pairs
        // that are not being logged.
        taskLogger.log("Unmarshalling: column name=%s, type=%s", column.getOriginalName(), column.getSnowType(), this.getClass());
    }

    /**
     * Logs the fact a column is a display value holder
     *
     * @param tableName table
     * @param colName   name
     * @param column    column info
     */
    public void columnIsDisplayValueHolder(String tableName, String colName, MirrorColumn column) {
        if (!enabled(tableName, colName)) return;
        taskLogger.log("Unmarshalling: Column '%s' is a display value holder.", column.getOriginalName(), this.getClass());
    }

    /**
     * Logs converting to calendar
     *
     * @param tableName table
     * @param colName   name
     * @param column    column info
     */
    public void convertingToCalendar(String tableName, String colName, MirrorColumn column) {
        if (!enabled(tableName, colName)) return;
        taskLogger.log("Unmarshalling: Converting column '%s' to calendar.", column.getOriginalName(), this.getClass());
    }

    /**
     * Converted value to calendar
     *
     * @param tableName table
     * @param colName   name
     * @param column    column info
     * @param calendar  calendar
     */
    public void convertingToCalendar(String tableName, String colName, MirrorColumn column, Object calendar) {
        if (!enabled(tableName, colName)) return;
        taskLogger.log("Unmarshalling: Converted column '%s' to calendar: %s", column.getOriginalName(), asString(calendar), this.getClass());
    }

    /**
     * Converted value to calendar
     *
     * @param tableName table
     * @param colName   name
     * @param column    column info
     * @param str       original value
     * @param calendar  calendar
     */
    public void convertingToCalendarAndBackToString(String tableName, String colName, MirrorColumn column, String str, Object calendar) {
        if (!enabled(tableName, colName)) return;
        taskLogger.log("Unmarshalling: converted '%s' to calendar and back to string %s.", asString(str), asString(calendar), this.getClass());
    }

    /**
     * Returns data converter callback
     *
     * @param tableName table
     * @param colName   name
     * @return converter callback
     */
    public DataConverter.DataConvertedCallback dataConvertedCallback(String tableName, String colName) {
        // Pairs that are not chosen share the no-op callback, so no object is created per
        // converted value.
        if (!enabled(tableName, colName)) return DataConverter.NOOP_DATA_CONVERTER_CALLBACK;
        return new DataConverter.DataConvertedCallback() {
            @Override
            public void valueConverted(String type, int flags, String originalValue, Object convertedValue, String converterClass) {
                // Inside the anonymous class, this.getClass() is the callback class, not
                // UnmarshallingLogger.
                taskLogger.log("Unmarshalling: converted '%s' to '%s' using '%s'. snowDataType=%s, flags=%s",
                        asString(originalValue), asString(convertedValue), converterClass, type, flags, this.getClass());
            }
        };
    }

    /**
     * The empty default leaves logging off when the property is missing. Entries are comma
     * separated "table=column" pairs; "incident=state, incident=priority" gives incident ->
     * {state, priority}.
     */
    @Value("${lordeTia.debug.logUnmarshallingColumns:}")
    public void setUnmarshallingColumns(String columnList) {
        if (columnList != null && !"".equals(columnList.trim())) {
            ImmutableSetMultimap.Builder<String, String> mapBuilder = ImmutableSetMultimap.builder();
            StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(columnList).forEach(it -> {
                try {
                    // Limit 2 keeps any further '=' in the column part: "a=b=c" gives table "a",
                    // column "b=c". An entry without '=' throws on split[1]. It is logged and
                    // skipped, and the other entries still load.
                    String[] split = it.split("=", 2);
                    mapBuilder.put(split[0].trim(), split[1].trim());
                } catch (Exception e) {
                    logger.info("Failed to initialize unmarshallingColumns.", e);
                }
            });
            // Repeated pairs collapse to one because each table maps to a set.
            map = mapBuilder.build();
        } else {
            // A null or blank value resets to empty, which disables logging.
            map = ImmutableSetMultimap.of();
        }
    }

    private String asString(Object o) {
        // Null is logged as an empty string rather than "null".
        return o == null ? "" : o.toString();
    }
}
