/*
 * Chooses between the cloud folder check and the database check for each synchronization. getImpl
 * reads the replication config of the synchronization's priority mirror database, and exists
 * forwards the call to the chosen Target.
 */
package com.lordeTia.web.validation.rules.target;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.replication.ReplicationConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TargetDelegate implements Target {

    @Autowired
    private Target targetCloudFolder;

    @Autowired
    private Target targetDatabase;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public boolean exists(String tableName, SynchronizationEntity sync) {
        return getImpl(sync.getMirrorDbPriorityId()).exists(tableName, sync);
    }

    private Target getImpl(Long mirrorDbId) {
        ReplicationConfig replicationConfig = mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig();

        if (replicationConfig.storesDataToFiles()) {
            return targetCloudFolder;
        } else {
            return targetDatabase;
        }
    }
}
