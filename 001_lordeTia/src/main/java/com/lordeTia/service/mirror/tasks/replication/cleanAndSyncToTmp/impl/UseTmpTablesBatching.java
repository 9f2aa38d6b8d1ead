/*
 * Immutable pair built by UseTmpTablesBatchingProvider: whether the tmp-table sync is batched, and
 * how many data processing threads it uses, which is 1 when it is not batched.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

/**
 * Helper POJO.
 */
public class UseTmpTablesBatching {
    private final Integer dpThreadCount;
    private final boolean useBatching;

    public UseTmpTablesBatching(final Integer dpThreadCount,
                                final boolean useBatching) {
        this.dpThreadCount = dpThreadCount;
        this.useBatching = useBatching;
    }

    public Integer getDpThreadCount() {
        return dpThreadCount;
    }

    public boolean isUseBatching() {
        return useBatching;
    }
}
