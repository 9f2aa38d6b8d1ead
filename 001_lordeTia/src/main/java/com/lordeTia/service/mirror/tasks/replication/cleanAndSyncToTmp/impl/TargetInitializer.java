package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.MirrorJobData;

/**
 * This interface is meant to maintain different logic for table database and cloud files replications.
 */
public interface TargetInitializer {
    /**
     * Delete tmp data if there are any.
     * @param jobData Mirror job data.
     * @return Number of deleted items.
     */
    int deleteTmpData(MirrorJobData jobData);

    /**
     * Returns true if at least one MirrorTable exists in the target.
     * @param sync SynchronizationEntity.
     * @return true or false.
     */
    boolean atLeastOnMirrorTableExists(SynchronizationEntity sync);

    /**
     * Return tmp table name. The target is different when replicating to database or replicating to files. So this
     * interface method is needed to handle both cases.
     * @param sync SynchronizationEntity.
     * @param uniqueId Unique ID.
     * @param tableCount Table count.
     * @return tmp table name.
     */
    String getTmpTableName(SynchronizationEntity sync, Long uniqueId, Integer tableCount);
}
