/*
 * The default diff sync partition size is simply the get_records batch size held by the
 * replication context.
 */
package com.lordeTia.service.mirror.replication.impl.get_keys_get_records;

import com.lordeTia.service.mirror.replication.ReplicationContext;

import org.springframework.stereotype.Component;

@Component
public class DefaultDiffSyncPartitionSize implements DiffSyncPartitionSize {
    @Override
    public int get(ReplicationContext ctx) {
        return ctx.getGetRecordsBatchSize();
    }
}
