/*
 * Replication callback for archived-record contexts that hands both hooks to the archived-records
 * file processor. It passes the context's job data, migration, columns to persist and the
 * synchronization table's view info.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.intermediaryFiles;

import com.lordeTia.service.mirror.replication.impl.callbacks.NoopReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsArchivedReplicationContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntermediateFileProcessorArchiveDeleteReplicationCallback<C extends RecordsByRecordsArchivedReplicationContext>
        extends NoopReplicationCallback<C> {
    /**
     * Spring injects by field name here, which picks the archived-records processor among the
     * several IntermediateFileProcessor beans.
     */
    @Autowired
    private IntermediateFileProcessor intermediateFileProcessorForArchivedRecords;

    @Override
    public void beforeReplication(C ctx) {
        intermediateFileProcessorForArchivedRecords.beforeReplication(ctx.getJobData(),
                ctx.getSourceAndTarget().getMigration(), ctx.getMirrorColumnsToPersist(),
                ctx.getSourceAndTarget().getSynchronizationTable().viewInfo());
    }

    @Override
    public void afterReplication(C ctx) {
        intermediateFileProcessorForArchivedRecords.afterReplication(ctx.getJobData(), ctx.getSourceAndTarget().getMigration());
    }
}
