package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;

/**
 * Provides all required mirror columns for fast deletes.
 */
public interface MirrorColumnsForDelete {

    /**
     * Mirror column names for tables which are downloaded during Delete.
     * 1) plain ID column for database mirrors,
     * 2) ID, created_on and (for rotation to a single table) Shard Name for other mirrors,
     * 3) deleted_on column when using intermediary files.
     */
    MirrorColumns getColumnsToPersist(
            SynchronizationEntity sync,
            boolean usesDeleteViaIntermediaryFiles
    );

    /**
     * Download ID and documentkey columns.
     */
    MirrorColumns getSysAuditDeleteColumnsToDownload();

    /**
     * Download ID and id columns.
     */
    MirrorColumns getSysArchiveColumnsToDownload();


    /**
     * Download only ID column.
     */
    MirrorColumns getArTableColumnsToDownload();

}
