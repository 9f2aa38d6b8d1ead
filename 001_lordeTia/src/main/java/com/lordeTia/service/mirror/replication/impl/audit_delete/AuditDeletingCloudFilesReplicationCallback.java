/*
 * Deletes mirrored rows after each page of audit-delete records is loaded. For every page it looks
 * up the mirror database for the sync and passes the records, target table, columns, job counts
 * and that database's date provider to PersistDeletedDataSupport. The
 * delete-via-intermediary-files flag is taken from the job data. Every other callback hook keeps
 * its inherited behaviour.
 */
package com.lordeTia.service.mirror.replication.impl.audit_delete;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsAuditDeleteReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.NoopReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.callbacks.PersistDeletedDataSupport;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class AuditDeletingCloudFilesReplicationCallback<C extends GetKeysGetRecordsAuditDeleteReplicationContext> extends NoopReplicationCallback<C> {

    /**
     * The support object is built with the documentkey column name. AuditDeletingReplicationImpl
     * requests that same column for each record, along with the id column.
     */
    private final PersistDeletedDataSupport support = new PersistDeletedDataSupport("documentkey");
    private final MirrorDatabases mirrorDatabases;

    public AuditDeletingCloudFilesReplicationCallback(AuditColumnsConfig auditColumnsConfig, MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        // The mirror database is looked up again on every page, using the current job's sync id.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findBySyncId(ctx.getJobData().getSyncId());
        support.deleteRecords(records,
                ctx.getSourceAndTarget().getMigration(),
                ctx.getSourceAndTarget().getSynchronizationTable(),
                ctx.getMirrorColumnsToPersist(),
                ctx.getJobData().getMirrorJobCounts(),
                mirrorDatabaseWrapper.currentDateProvider(),
                ctx.getJobData().usesDeleteViaIntermediaryFiles());
    }
}
