/*
 * Generic replication callback that forwards both hooks to the base intermediary-file processor
 * for any context type.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.intermediaryFiles;

import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.NoopReplicationCallback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IntermediateFileProcessorReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    /**
     * The qualifier is needed because the archived and deleted processors are also
     * IntermediateFileProcessor beans.
     */
    @Autowired
    @Qualifier("intermediateFileProcessorImpl")
    private IntermediateFileProcessor intermediateFileProcessor;

    @Override
    public void beforeReplication(C ctx) {
        // Columns are passed as null, which the base processor never reads; the subclasses call
        // toImmutable on them, so this null must not reach them.
        intermediateFileProcessor.beforeReplication(ctx.getJobData(), ctx.getSourceAndTarget().getMigration(), null,
                ctx.getSourceAndTarget().getSynchronizationTable().viewInfo());
    }

    @Override
    public void afterReplication(C ctx) {
        intermediateFileProcessor.afterReplication(ctx.getJobData(), ctx.getSourceAndTarget().getMigration());
    }
}
