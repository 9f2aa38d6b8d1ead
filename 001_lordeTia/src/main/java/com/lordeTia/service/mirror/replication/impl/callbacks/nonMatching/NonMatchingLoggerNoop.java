package com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.impl.callbacks.sys_id.SysId128;

import java.util.Set;
import java.util.function.Supplier;

/**
 * Implements the logger with empty bodies, for callers that want no reporting; INSTANCE is one
 * shared object.
 */
public class NonMatchingLoggerNoop implements NonMatchingLogger {

    public static final NonMatchingLoggerNoop INSTANCE = new NonMatchingLoggerNoop();

    @Override
    public void notLoadingBecauseDeleteStrategyWillDeleteNonMatchingRecords(MirrorJobData jobData) {

    }

    @Override
    public void notLoadingBecauseDeleteStrategyIsNone(MirrorJobData jobData) {

    }

    @Override
    public void notLoadingBecauseArchiveWorkflow(MirrorJobData jobData) {

    }

    @Override
    public void notLoadingBecauseFeatureIsDisabled() {

    }

    /**
     * The supplier is never called, so no sys_ids are loaded through this implementation.
     */
    @Override
    public void loadAllUpdated(Supplier<Set<SysId128>> allKeysSupplier) {

    }
}
