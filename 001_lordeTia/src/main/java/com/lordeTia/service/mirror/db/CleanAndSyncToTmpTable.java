package com.lordeTia.service.mirror.db;

import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;

/**
 * Clean and sync to a temp table.
 */
public interface CleanAndSyncToTmpTable {

    /**
     * True when data is cleaned and synchronized into a temporary table instead of the main table.
     */
    boolean isEnabled();

    UseTmpTablesOption getOption();

    String getBackupTableName(Long mirrorTableId);

    /**
     * Returns true if the cleaning job should be started.
     *
     * @return true if the cleaning job should be started.
     */
    boolean shouldStartCleaningJob();

}
