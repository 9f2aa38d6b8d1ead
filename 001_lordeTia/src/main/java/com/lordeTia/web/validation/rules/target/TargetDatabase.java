/*
 * Checks for a table in the mirror database selected by the synchronization's getMirrorDbId, using
 * that database's MirrorDatabaseService.
 */
package com.lordeTia.web.validation.rules.target;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TargetDatabase implements Target {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public boolean exists(String tableName, SynchronizationEntity sync) {
        boolean tableExists;
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId())
                .getMirrorDatabaseService();
        // With rotation enabled the tables exist as shards found by name prefix, so any sharded
        // table with tableName as prefix counts as existing; otherwise the exact name must exist.
        if (sync.getRotation().isEnabled()) {
            tableExists = !mirrorDatabaseService.getShardedTableNamesByPrefix(tableName).isEmpty();
        } else {
            tableExists = mirrorDatabaseService.tableExists(tableName);
        }
        return tableExists;
    }

    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }
}
