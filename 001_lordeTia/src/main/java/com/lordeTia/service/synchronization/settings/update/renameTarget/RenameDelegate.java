/*
 * Picks the rename strategy per synchronization and forwards the call unchanged.
 */
package com.lordeTia.service.synchronization.settings.update.renameTarget;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RenameDelegate implements Rename {

    /**
     * Two fields share the Rename type, so Spring tells them apart by field name.
     */
    @Autowired
    private Rename renameInDatabase;

    @Autowired
    private Rename renameCloudFiles;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void run(String currentName, String newName, Long syncId, SnowEntityDefinitionType type) {
        getImpl(syncId).run(currentName, newName, syncId, type);
    }

    private Rename getImpl(Long syncId) {
        // Mirrors configured to store data to files get the cloud-file rename; all others rename
        // the database table.
        return mirrorDatabases.findBySyncId(syncId).getReplicationConfig().storesDataToFiles() ?
                renameCloudFiles : renameInDatabase;
    }
}
