/*
 * Renames a synchronization's mirror table in the database resolved from its sync id.
 */
package com.lordeTia.service.synchronization.settings.update.renameTarget;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RenameInDatabase implements Rename {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void run(String currentName, String newName, Long syncId, SnowEntityDefinitionType type) {
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findBySyncId(syncId).getMirrorDatabaseService();

        // A missing source table is skipped silently, so no rename is attempted and no log is
        // written.
        if(mirrorDatabaseService.tableExists(currentName)) {
            logger.info("[syncId={}] Renaming mirror table {} to {}", syncId, currentName, newName);
            mirrorDatabaseService.renameTable(currentName, newName);
            logger.info("[syncId={}] Mirror table renamed.", syncId);
        }
    }
}
