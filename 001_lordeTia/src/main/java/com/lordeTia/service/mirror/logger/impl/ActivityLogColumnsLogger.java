/*
 * Writes column diagnostics for a mirror sync to the task activity log through TaskLogger, passing
 * its own class as the last argument of every call. columnDifferencesFound also writes the same
 * data to the SLF4J application log, tagged with the sync id. The other methods only format what
 * they are given into TaskLogger messages. DelegatingColumnsLogger decides whether these methods
 * are reached.
 */
package com.lordeTia.service.mirror.logger.impl;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.migration.impl.CsvFileColumns;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ActivityLogColumnsLogger implements ColumnsLogger {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final TaskLogger taskLogger;

    public ActivityLogColumnsLogger(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    @Override
    public void logPreparedColumnsToSynchronize(MirrorColumns mirrorColumns) {
        StringBuilder sb = new StringBuilder();
        for (MirrorColumn mirrorColumn : mirrorColumns) {
            // Each column becomes one line, for example "number (u_number), ref=n, holds DV=y".
            sb.append(mirrorColumn.getName()).append(" (").append(mirrorColumn.getOriginalName()).append("), ");
            sb.append("ref=").append(mirrorColumn.isReferenceColumn() ? "y" : "n").append(", ");
            sb.append("holds DV=").append(mirrorColumn.isHoldsDisplayValue() ? "y" : "n").append("\r\n");
        }
        // The accumulated text already ends each column with a line break, so it is logged as a
        // single message below the heading line.
        taskLogger.log("Prepared columns to synchronize:\n%s", sb.toString(), getClass());
    }

    @Override
    public void logCsvFileColumns(CsvFileColumns csvFileColumns) {
        taskLogger.log("CsvColumnNames: %s", String.join(", ", csvFileColumns.getColumnNames()), getClass());

        // log csv file columns
        for (MirrorColumn column : csvFileColumns.getNonDvColumns()) {
            MirrorColumn dvColumn = null;
            if (column.isReferenceColumn()) {
                // The display-value column is looked up by adding the "dv_" prefix to the original
                // name. A reference column with original name "caller" is matched to "dv_caller".
                dvColumn = csvFileColumns.getColumnByOriginalName().get("dv_" + column.getOriginalName());
                taskLogger.log("%s is a reference column. DV column: %s", column.getName(), dvColumn != null ? dvColumn.getName() : "not found", getClass());
            }
            // The DV column name is taken from the escaped-name map. When there is no DV column,
            // "-" is used: either the column is not a reference column, or its "dv_" counterpart
            // was not found.
            String escapedDvName = dvColumn != null ? csvFileColumns.getEscapedNames().get(dvColumn.getName()) : "-";
            taskLogger.log("%s, %s", csvFileColumns.getEscapedNames().get(column.getName()), escapedDvName, getClass());
        }
    }

    @Override
    public void logCsvFileHeader(Callback callback) {
        try {
            // The header text is built only here, by calling the callback. Any exception it throws
            // is caught and logged by its message, so the caller never sees a failure from header
            // logging.
            taskLogger.log("Header: %s", callback.call(), getClass());
        } catch (Exception e) {
            taskLogger.log("Failed to log CSV header: %s", e.getMessage(), getClass());
        }
    }

    @Override
    public void columnsLoaded(SnowColumnEntityList allColumns, MirrorColumns mirrorColumns) {
        // Only the sizes are logged, not the column names.
        taskLogger.log("Loaded columns from DB: %s. Mirror columns: %s", allColumns.size(), mirrorColumns.size(), getClass());
    }

    @Override
    public void columnDifferencesFound(Long syncId,
                                       MirrorColumns columnsToSync,
                                       MirrorColumns dvAdjustedColumnsToSync,
                                       Set<String> existingColumns, ImmutableSet<String> columnsToPreserve) {
        // log columns into application log and activity log
        logger.info("[syncId={}] Existing columns: {}", syncId, existingColumns);
        // The same four values go to the application log with the sync id and to the activity log
        // without it.
        logger.info("[syncId={}] Columns to synchronize: {}", syncId, columnsToSync.getColumnNames());
        logger.info("[syncId={}] Columns to synchronize (DV adjusted): {}", syncId,
                dvAdjustedColumnsToSync.getColumnNames());
        logger.info("[syncId={}] Columns to preserve: {}", syncId, columnsToPreserve);
        taskLogger.log("Existing columns: %s", existingColumns, getClass());
        taskLogger.log("Columns to synchronize: %s", columnsToSync.getColumnNames(), getClass());
        taskLogger.log("Columns to synchronize (DV adjusted): %s", dvAdjustedColumnsToSync.getColumnNames(),
                getClass());
        taskLogger.log("Columns to preserve: %s", columnsToPreserve, getClass());
    }

    @Override
    public void logSortedMirrorColumns(MirrorColumnsImmutable mirrorColumnsImmutable) {
        // The names are joined in the order the immutable collection returns them.
        taskLogger.log("Nicely sorted columns: %s", String.join(", ", mirrorColumnsImmutable.getColumnNames()),
                getClass());
    }
}
