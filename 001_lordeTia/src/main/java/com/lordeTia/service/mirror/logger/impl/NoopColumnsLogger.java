/*
 * Implements every ColumnsLogger method with an empty body. DelegatingColumnsLogger routes calls
 * here when column logging is disabled for the current sync.
 */
package com.lordeTia.service.mirror.logger.impl;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.service.mirror.migration.impl.CsvFileColumns;

import java.util.Set;

public class NoopColumnsLogger implements ColumnsLogger {
    @Override
    public void logPreparedColumnsToSynchronize(MirrorColumns mirrorColumns) {

    }

    @Override
    public void logCsvFileColumns(CsvFileColumns csvFileColumns) {

    }

    /**
     * The callback is never invoked, so the header text is never built and its exceptions cannot
     * occur.
     */
    @Override
    public void logCsvFileHeader(Callback callback) {

    }

    @Override
    public void columnsLoaded(SnowColumnEntityList allColumns, MirrorColumns mirrorColumns) {

    }

    @Override
    public void columnDifferencesFound(Long syncId,
                                       MirrorColumns columns,
                                       MirrorColumns dvAdjustedColumns,
                                       Set<String> existingColumns,
                                       ImmutableSet<String> columnsToPreserve) {

    }

    @Override
    public void logSortedMirrorColumns(MirrorColumnsImmutable mirrorColumnsImmutable) {

    }
}
