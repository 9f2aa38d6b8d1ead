/*
 * Replicates the index definitions of the synchronized columns to one mirror table, handing them
 * to the mirror index service under the synchronization's id. When index replication is disabled,
 * it neither logs nor changes anything.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.index.MirrorIndexService;
import com.lordeTia.service.logging.TaskLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MirrorIndexUpdaterImpl implements MirrorIndexUpdater {

    @Autowired
    private MirrorIndexService mirrorIndexService;

    @Autowired
    private TaskLogger taskLogger;


    @Override
    public void updateTable(SynchronizationEntity sync, String mirrorTableName, IndexReplicationFeatureState indexReplicationFeatureState) {

        TableMetaDataList tablesMetaData = sync.getSnowObject().getTablesMetaData();

        if (indexReplicationFeatureState.isEnabled()) {

            taskLogger.log("Replicating indexes to mirror database. Table name: %s", mirrorTableName, this.getClass());
            // Only indexes drawn from the columns chosen for sync are collected and converted to
            // DTOs, so indexes on columns outside the sync selection are not sent.
            Indexes allIndexesToSync = tablesMetaData.getAllIndexesFromColumnsToSync().toDtoList();

            mirrorIndexService.applyChanges(sync.getEntityId(), mirrorTableName, allIndexesToSync);

            taskLogger.log("Indexes replicated to mirror database.", this.getClass());
        }
    }
}
