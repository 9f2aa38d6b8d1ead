/*
 * Routes each TargetInitializer call to either the table implementation or the cloud-file
 * implementation. The choice is made per call from the replication config of the sync's priority
 * mirror database. The class holds no state of its own, so a change in that config takes effect on
 * the next call.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;

import org.springframework.stereotype.Component;

/**
 * This delegate class helps to decide where the actual synchronization will go, because if the
 * target is a database table, it is much different than when target is a set of cloud storage files.
 */
@Component
public class TargetInitializerDelegate implements TargetInitializer {
    private final MirrorDatabases mirrorDatabases;
    private final TargetInitializer targetInitializerTables;
    private final TargetInitializer targetInitializerCloudFiles;

    public TargetInitializerDelegate(final MirrorDatabases mirrorDatabases,
                                     final TargetInitializer targetInitializerTables,
                                     final TargetInitializer targetInitializerCloudFiles) {
        this.mirrorDatabases = mirrorDatabases;
        this.targetInitializerTables = targetInitializerTables;
        this.targetInitializerCloudFiles = targetInitializerCloudFiles;
    }

    @Override
    public int deleteTmpData(final MirrorJobData jobData) {
        return targetInitializer(jobData.getSync().getMirrorDbPriorityId()).deleteTmpData(jobData);
    }

    @Override
    public boolean atLeastOnMirrorTableExists(final SynchronizationEntity sync) {
        return targetInitializer(sync.getMirrorDbPriorityId()).atLeastOnMirrorTableExists(sync);
    }

    @Override
    public String getTmpTableName(final SynchronizationEntity sync, final Long uniqueId, final Integer tableCount) {
        return targetInitializer(sync.getMirrorDbPriorityId()).getTmpTableName(sync, uniqueId, tableCount);
    }

    /**
     * The lookup is repeated on every call. When usesDatabase is true the table implementation is
     * used; when it is false the cloud-file implementation is used.
     */
    private TargetInitializer targetInitializer(final Long mirrorDbId) {
        return mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().usesDatabase()
            ? targetInitializerTables
            : targetInitializerCloudFiles;
    }
}
