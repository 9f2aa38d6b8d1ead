/*
 * Reports why the sys_ids of all updated records are or are not loaded while the encoded query is
 * left out, and wraps that loading.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.impl.callbacks.sys_id.SysId128;

import java.util.Set;
import java.util.function.Supplier;

public interface NonMatchingLogger {


    void notLoadingBecauseDeleteStrategyWillDeleteNonMatchingRecords(MirrorJobData jobData);

    void notLoadingBecauseDeleteStrategyIsNone(MirrorJobData jobData);

    void notLoadingBecauseArchiveWorkflow(MirrorJobData jobData);

    void notLoadingBecauseFeatureIsDisabled();

    /**
     * Receives the loading step as a supplier, so an implementation decides whether the load runs
     * at all.
     */
    void loadAllUpdated(Supplier<Set<SysId128>> allKeysSupplier);
}
