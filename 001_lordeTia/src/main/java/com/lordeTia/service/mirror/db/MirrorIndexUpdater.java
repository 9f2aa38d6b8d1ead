/*
 * Declares one operation that updates the indexes of a named mirror table.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.index.IndexReplicationFeatureState;

public interface MirrorIndexUpdater {
    void updateTable(SynchronizationEntity sync, String tableName, IndexReplicationFeatureState indexReplicationFeatureState);
}
