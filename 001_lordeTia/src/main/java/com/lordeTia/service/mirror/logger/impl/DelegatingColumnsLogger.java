/*
 * Routes each column-logging call to either the activity-log logger or a no-op logger, chosen on
 * every call by the lordeTia.activityLog.debugColumns setting and the sync id of the current job.
 * It is marked @Primary, so injecting a ColumnsLogger yields this router, while the constructor
 * qualifier picks the activity-log bean. The setter turns the property into the enabled flag and
 * the set of sync ids. columnDifferencesFound skips the routing and always reaches the activity
 * logger.
 */
package com.lordeTia.service.mirror.logger.impl;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.migration.impl.CsvFileColumns;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class DelegatingColumnsLogger implements ColumnsLogger {
    private final ColumnsLogger noop = new NoopColumnsLogger();
    private final ColumnsLogger activityLogColumnsLogger;
    private final MirrorJobDataHolder mirrorJobDataHolder;

    /**
     * Enabled together with an empty set means every sync is logged. Disabled means none is
     * logged, whatever the set contains.
     */
    private boolean enabled = false;
    private Set<Long> enabledSyncs = Set.of();

    public DelegatingColumnsLogger(
            @Qualifier(value = "activityLogColumnsLogger") ColumnsLogger activityLogColumnsLogger,
            MirrorJobDataHolder mirrorJobDataHolder) {
        this.activityLogColumnsLogger = activityLogColumnsLogger;
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }

    /**
     * When filtering by sync, the current sync id is read from MirrorJobDataHolder. If there is no
     * job data or no sync id, the no-op logger is used.
     */
    private ColumnsLogger getImpl() {
        if (!enabled) {
            return noop;
        }

        if (enabledSyncs.isEmpty()) {
            return activityLogColumnsLogger;
        } else {
            Long syncId = mirrorJobDataHolder.getOptional().map(MirrorJobData::getSyncId).orElse(null);
            // Example: with enabledSyncs {12, 7}, a job with sync id 7 is logged and a job with
            // sync id 9 is not.
            return (syncId != null && enabledSyncs.contains(syncId)) ? activityLogColumnsLogger : noop;
        }
    }

    @Override
    public void columnsLoaded(SnowColumnEntityList allColumns, MirrorColumns mirrorColumns) {
        getImpl().columnsLoaded(allColumns, mirrorColumns);
    }

    @Override
    public void logPreparedColumnsToSynchronize(MirrorColumns mirrorColumns) {
        getImpl().logPreparedColumnsToSynchronize(mirrorColumns);
    }

    @Override
    public void logCsvFileColumns(CsvFileColumns csvFileColumns) {
        getImpl().logCsvFileColumns(csvFileColumns);
    }

    @Override
    public void logCsvFileHeader(Callback callback) {
        getImpl().logCsvFileHeader(callback);
    }

    @Override
    public void logSortedMirrorColumns(MirrorColumnsImmutable mirrorColumnsImmutable) {
        getImpl().logSortedMirrorColumns(mirrorColumnsImmutable);
    }

    // always delegated to the activity log logger, regardless of the debug settings
    @Override
    public void columnDifferencesFound(Long syncId,
                                       MirrorColumns columns,
                                       MirrorColumns dvAdjustedColumns,
                                       Set<String> existingColumns,
                                       ImmutableSet<String> columnsToPreserve) {
        activityLogColumnsLogger.columnDifferencesFound(
                syncId, columns, dvAdjustedColumns, existingColumns, columnsToPreserve);
    }

    /**
     * The property defaults to empty, which leaves column logging off.
     */
    @Value("${lordeTia.activityLog.debugColumns:}")
    public void setDebugColumns(String debugColumns) {
        if (debugColumns == null || debugColumns.isEmpty()) {
            enabled = false;
            enabledSyncs = Set.of();
        } else {
            // "all" is matched ignoring case, so "ALL" also enables logging for every sync, shown
            // by the empty set.
            if ("all".equalsIgnoreCase(debugColumns)) {
                enabled = true;
                enabledSyncs = Set.of();
            } else {
                // Entries that fail StringUtilsExtension.isNumeric are dropped before parsing. For
                // example, "12, abc, 7" would leave {12, 7}.
                enabledSyncs = StringUtilsExtension
                        .csvAsImmutableSetOfTrimmedNonEmptyValues(debugColumns)
                        .stream()
                        .filter(StringUtilsExtension::isNumeric)
                        .map(Long::parseLong)
                        .collect(Collectors.toSet());
                // If no numeric sync id remains, logging stays off rather than falling back to
                // logging every sync.
                enabled = !enabledSyncs.isEmpty();
            }
        }
    }
}
