/*
 * Defines the column-logging operations used during a mirror sync, covering loaded columns, CSV
 * columns and header, sorted columns, and the differences between existing and synchronized
 * columns. Callback lets a caller defer building the header text, which may throw, until an
 * implementation actually needs it.
 */
package com.lordeTia.service.mirror.logger.impl;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsImmutable;
import com.lordeTia.service.mirror.migration.impl.CsvFileColumns;

import java.util.Set;

public interface ColumnsLogger {
    void logPreparedColumnsToSynchronize(MirrorColumns mirrorColumns);

    void logCsvFileColumns(CsvFileColumns csvFileColumns);

    void logCsvFileHeader(Callback callback);

    void columnsLoaded(SnowColumnEntityList allColumns, MirrorColumns mirrorColumns);

    void columnDifferencesFound(Long syncId,
                                MirrorColumns columnsToSync,
                                MirrorColumns dvAdjustedColumnsToSync,
                                Set<String> existingColumns,
                                ImmutableSet<String> columnsToPreserve);

    void logSortedMirrorColumns(MirrorColumnsImmutable mirrorColumnsImmutable);

    @FunctionalInterface
    interface Callback {
        /**
         * This is called only by implementations that log the header, and it may throw any
         * exception.
         */
        String call() throws Exception;
    }
}
