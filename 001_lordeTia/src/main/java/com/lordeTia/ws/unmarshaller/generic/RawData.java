package com.lordeTia.ws.unmarshaller.generic;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.settings.SpecialExcludedColumnsImpl;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Methods working with raw row data before it is unmarshalled.
 */
@Component
public class RawData {

    private final TaskLogger taskLogger;
    private final boolean skipRecordsWithMissingSysId;
    private final ImmutableSet<String> skipRecordsWithMissingSysIdExclusions;

    @Autowired
    public RawData(final TaskLogger taskLogger,
                   @Value("${lordeTia.ws.skipRecordsWithMissingSysId:true}") final boolean skipRecordsWithMissingSysId,
                   @Value("${lordeTia.ws.skipRecordsWithMissingSysId.exclusions:}") final String skipRecordsWithMissingSysIdExclusions
    ) {
        this.taskLogger = taskLogger;
        this.skipRecordsWithMissingSysId = skipRecordsWithMissingSysId;
        // The exclusions are comma-separated, trimmed, with empty entries dropped, and lowercased
        // so table matching ignores case. For example, " Incident, ,sys_user " gives {incident,
        // sys_user}.
        this.skipRecordsWithMissingSysIdExclusions = StringUtilsExtension.csvAsImmutableSetOfTrimmedNonEmptyValues(skipRecordsWithMissingSysIdExclusions)
            .stream()
            .map(String::toLowerCase)
            .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Tweak raw data so that every row contains the columns having special treatment in exclusions.
     * Columns from {@link com.lordeTia.service.synchronization.settings.SpecialExcludedColumnsImpl#EMPTY_STRING_COLUMNS} get an empty string, the others get null.
     *
     * @param rawRows Raw rows data
     * @param specialExcludedColumns Columns having special treatment concerning exclusion
     * @return Rows data with the special excluded columns filled
     */
    public List<LinkedHashMap<String, Object>> tweakRawRowsToHandleSpecialExcludedColumns(final List<LinkedHashMap<String, Object>> rawRows, final ImmutableList<String> specialExcludedColumns) {
        // Rows are changed in place and the same list is returned. put overwrites any value
        // actually received for these columns.
        if (!specialExcludedColumns.isEmpty()) {
            for (LinkedHashMap<String, Object> rawRow: rawRows) {
                for (String specialExcludedColumn: specialExcludedColumns) {
                    // Fill the excluded column with its default value
                    rawRow.put(specialExcludedColumn, SpecialExcludedColumnsImpl.EMPTY_STRING_COLUMNS.contains(specialExcludedColumn) ? "" : null);
                }
            }
        }
        return rawRows;
    }

    /**
     * Removes rows without sys_id or with an empty sys_id, unless this is disabled or the table is excluded.
     *
     * @param tableName Table name
     * @param rawRows Raw rows data
     * @param columns Table columns
     * @return Result describing the removed rows
     */
    public RemovedRowsResult tweakRawRowsToRemoveRowsWithoutSysId(final String tableName, final List<LinkedHashMap<String, Object>> rawRows, final MirrorColumns columns) {
        // Nothing is removed when skipping is off, the columns are null, the table has no sys_id
        // column, or the table is excluded. tableName must not be null.
        if (!skipRecordsWithMissingSysId || columns == null || !columns.containsByOriginalName("sys_id") || skipRecordsWithMissingSysIdExclusions.contains(tableName.toLowerCase())) {
            return RemovedRowsResult.EMPTY;
        }

        int removed = 0;
        final String columnName = "sys_id";
        final Iterator<LinkedHashMap<String, Object>> iterator = rawRows.iterator();
        String previousNonEmptySysId = null;
        String subsequentNonEmptySysId = null;

        while (iterator.hasNext()) {
            final LinkedHashMap<String, Object> rawRow = iterator.next();
            final Object sysId = rawRow.get(columnName);
            // Only a missing, null or exactly empty sys_id counts. Whitespace-only values are
            // kept.
            if (sysId == null || "".equals(sysId)) {
                iterator.remove();
                removed++;
                subsequentNonEmptySysId = null; // reset so the first non-empty sys_id after this row is captured
            } else {
                // previousNonEmptySysId ends up as the last non-empty sys_id before the first
                // removed row.
                if (removed == 0) {
                    previousNonEmptySysId = sysId.toString();
                }
                // subsequentNonEmptySysId ends up as the first non-empty sys_id after the last
                // removed row. For the rows A, empty, B, empty, C, D: removed is 2, previous is A,
                // subsequent is C. When the final row is removed, subsequent stays null and is
                // logged as "unknown".
                if (removed > 0 && subsequentNonEmptySysId == null) {
                    // there was some removal
                    // and this is first subsequent non-empty sys_id after sequence of removed ones
                    subsequentNonEmptySysId = sysId.toString();
                }
            }
        }
        if (removed > 0) {
            this.taskLogger.logWarning("There are rows which do not have %s column or has empty value. Count: %d", columnName, removed, getClass());
            this.taskLogger.log("Context: preceding non-empty %s in this batch: %s.", columnName, previousNonEmptySysId == null ? "unknown" : previousNonEmptySysId, getClass());
            this.taskLogger.log("Context: subsequent non-empty %s in this batch: %s.", columnName, subsequentNonEmptySysId == null ? "unknown" : subsequentNonEmptySysId, getClass());
            return new RemovedRowsResult(removed, previousNonEmptySysId, subsequentNonEmptySysId);
        }
        return RemovedRowsResult.EMPTY;
    }

    /**
     * EMPTY is shared for every case where nothing was removed: count 0 and both sys_ids null.
     */
    public record RemovedRowsResult(int removedCount, String previousNonEmptySysId, String subsequentNonEmptySysId) {
        private static final RemovedRowsResult EMPTY = new RemovedRowsResult(0, null, null);

        @Override
        public String toString() {
            return "RemovedRowsResult{" +
                "removedCount=" + removedCount +
                ", previousNonEmptySysId='" + previousNonEmptySysId + '\'' +
                ", subsequentNonEmptySysId='" + subsequentNonEmptySysId + '\'' +
                '}';
        }
    }
}
