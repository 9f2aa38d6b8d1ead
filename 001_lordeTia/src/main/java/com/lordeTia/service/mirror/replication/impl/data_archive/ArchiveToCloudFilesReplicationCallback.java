/*
 * Replication callback that passes each page of records loaded asynchronously to
 * PersistDeletedDataSupport.deleteRecords. It first resolves the mirror database for the job's
 * sync id to obtain its date provider. It then hands over the records together with the migration,
 * synchronization table, mirror columns to persist, job counters and the intermediary-files flag.
 * Every other callback hook is inherited from NoopReplicationCallback.
 */
package com.lordeTia.service.mirror.replication.impl.data_archive;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.impl.callbacks.NoopReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.callbacks.PersistDeletedDataSupport;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsArchivedReplicationContext;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ArchiveToCloudFilesReplicationCallback<C extends RecordsByRecordsArchivedReplicationContext> extends NoopReplicationCallback<C> {

    /**
     * Built once with the column name id and reused for every page this callback handles.
     */
    private final PersistDeletedDataSupport support = new PersistDeletedDataSupport("id");

    private final MirrorDatabases mirrorDatabases;

    public ArchiveToCloudFilesReplicationCallback(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    @Override
    public void afterDataLoadedAsync(Range<String> rowIdentifierRange, RecordsPage recordsPage, Set<String> notExistingKeys, RecordList records, C ctx) {
        // The range, page and notExistingKeys arguments are not used; only the loaded records and
        // the context drive the call. The lookup is by the job's sync id, and it supplies the date
        // provider passed below.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findBySyncId(ctx.getJobData().getSyncId());

        support.deleteRecords(
                records,
                ctx.getSourceAndTarget().getMigration(),
                ctx.getSourceAndTarget().getSynchronizationTable(),
                ctx.getMirrorColumnsToPersist(),
                ctx.getJobData().getMirrorJobCounts(),
                mirrorDatabaseWrapper.currentDateProvider(),
                ctx.getJobData().usesDeleteViaIntermediaryFiles()
        );
    }
}
