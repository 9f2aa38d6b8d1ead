package com.lordeTia.service.mirror.replication.impl.get_keys_get_records;

import com.lordeTia.service.mirror.replication.ReplicationContext;

/**
 * Determines the partition size used by the diff sync.
 */
public interface DiffSyncPartitionSize {
    /**
     * Called with the context of the running replication; returns the partition size to use.
     */
    int get(ReplicationContext ctx);
}
