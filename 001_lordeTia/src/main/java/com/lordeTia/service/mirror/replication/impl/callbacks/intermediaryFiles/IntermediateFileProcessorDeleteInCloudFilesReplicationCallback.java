/*
 * Replication callback for audit-delete contexts that forwards both hooks to the deleted-records
 * file processor. It overrides both methods of its abstract base without calling super, so the
 * base's own reset and upload code does not run here; the delegate does that work.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.intermediaryFiles;

import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsAuditDeleteReplicationContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntermediateFileProcessorDeleteInCloudFilesReplicationCallback<C extends GetKeysGetRecordsAuditDeleteReplicationContext>
        extends AbstractIntermediateFileProcessorReplicationCallback<C> {
    /**
     * The field name selects the deleted-records processor bean.
     */
    @Autowired
    private IntermediateFileProcessor intermediateFileProcessorForDeletedRecords;

    @Override
    public void beforeReplication(C ctx) {
        intermediateFileProcessorForDeletedRecords.beforeReplication(ctx.getJobData(), ctx.getSourceAndTarget().getMigration(),
                ctx.getMirrorColumnsToPersist(), ctx.getSourceAndTarget().getSynchronizationTable().viewInfo());
    }

    @Override
    public void afterReplication(C ctx) {
        intermediateFileProcessorForDeletedRecords.afterReplication(ctx.getJobData(), ctx.getSourceAndTarget().getMigration());
    }
}
