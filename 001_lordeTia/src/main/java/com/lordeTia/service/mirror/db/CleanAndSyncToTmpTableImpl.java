package com.lordeTia.service.mirror.db;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;

public class CleanAndSyncToTmpTableImpl implements CleanAndSyncToTmpTable {

    /**
     * Archive synchronizations count here too, not only table and view types.
     */
    private final boolean isTableOrView;

    /**
     * Backup table names are this prefix plus the job id, e.g. job 42 gives
     * "lordetia_backup_42".
     */
    public static final String TMP_TABLE_BACKUP_PREFIX = "lordetia_backup_";

    private final UseTmpTablesOption option;

    public CleanAndSyncToTmpTableImpl(UseTmpTablesOption option, SynchronizationEntity sync) {
        this.option = option;
        // Computed once, so later changes to the synchronization type are not seen by this
        // instance.
        this.isTableOrView = sync.isTableType() || sync.isArchive() || sync.isViewType();
    }

    @Override
    public boolean isEnabled() {
        // Only the two YES options enable the temp table; NO, SYSTEM and null all give false.
        return option == UseTmpTablesOption.YES_COPY_DATA || option == UseTmpTablesOption.YES_RENAME_TABLE;
    }

    @Override
    public UseTmpTablesOption getOption() {
        return option;
    }

    @Override
    public String getBackupTableName(Long mirrorTableId) {
        // A null mirror table id is concatenated as text, giving "lordetia_backup_null".
        return TMP_TABLE_BACKUP_PREFIX + mirrorTableId;
    }

    @Override
    public boolean shouldStartCleaningJob() {

        // Returns false only when the temp table is enabled and the synchronization is a table,
        // archive or view type; any other combination cleans in this job.
        boolean cleanInThisJob = true;

        if (isEnabled() && isTableOrView) {
            // TMP table used, the data is cleared and synchronized into the TMP table instead.
            cleanInThisJob = false;
        }

        return cleanInThisJob;
    }
}
