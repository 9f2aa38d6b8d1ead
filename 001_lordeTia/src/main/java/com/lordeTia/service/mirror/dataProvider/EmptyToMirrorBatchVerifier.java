package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.tasks.LastSysIds;

/**
 * A service that verify that a single empty batch is not only a temporary failure of Service Now.
 */
@FunctionalInterface
public interface EmptyToMirrorBatchVerifier {

    /**
     *
     * @param lastSysIds last sys ids
     * @param range current range
     * @param ctx replication context
     * @return true, if the batch is a genuine signal from API that no data are on ServiceNow. False if the batch might be a false empty batch.
     */
    boolean isEndOfDataConfirmed(LastSysIds lastSysIds, Range<String> range, ReplicationContext ctx);

    /**
     * Never confirms the end of data.
     */
    EmptyToMirrorBatchVerifier DISABLED = (ids, range, context) -> false;
}
