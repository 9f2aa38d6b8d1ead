/*
 * Compares a synchronization's mirror tables with the snapshot taken before the update and renames
 * their targets when any name changed. Tables without a snapshot entry are ignored. For non-backup
 * types, every new name is first checked against other syncs on the same mirror. A clash throws
 * before any rename runs. The renames go through the rename delegate, which chooses database or
 * file handling.
 */
package com.lordeTia.service.synchronization.settings.update.renameTarget;

import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.MirrorDbInfo;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.synchronization.settings.MirrorTableSnapshot;
import com.lordeTia.service.synchronization.settings.MirrorTablesSnapshot;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.service.synchronization.validation.SynchronizationValidationService;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TargetRenamerImpl implements TargetRenamer {

    private final SynchronizationValidationService syncValidation;
    private final Rename rename;
    private final MirrorDatabases mirrorDatabases;

    @Autowired
    public TargetRenamerImpl(SynchronizationValidationService syncValidation, @Qualifier("renameDelegate") Rename rename,
                             MirrorDatabases mirrorDatabases) {
        this.syncValidation = syncValidation;
        this.rename = rename;
        this.mirrorDatabases = mirrorDatabases;
    }

    @Override
    public void renameIfNecessary(SyncSnapshot previousSync, SynchronizationEntity sync) {
        // The mirror info is resolved once and reused for the name-uniqueness checks below.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findBySyncId(sync.getEntityId());
        MirrorDbInfo mirrorDbInfo = mirrorDatabaseWrapper.info();

        boolean tableNameChanged = false;
        // The first pass only detects a change, so validation can cover all tables before anything
        // is renamed.
        for(MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
            MirrorTablesSnapshot previousMirrorTables = previousSync.getMirrorTables();
            MirrorTableSnapshot previousMirrorTable = previousMirrorTables.findById(mirrorTable.getEntityId());
            if (previousMirrorTable == null) {
                continue;
            }
            // A null previous name counts as a change even if the new name is also null.
            if (previousMirrorTable.getName() == null || !Objects.equals(previousMirrorTable.getName(), mirrorTable.getName())) {
                tableNameChanged = true;
            }
        }

        // Backup and backup attachment syncs skip both validation and renaming.
        if(tableNameChanged && sync.isNotBackupTypeAndIsNotBackupAttachmentType()) {
            // Check whether there is not some other sync with the same name...
            for(MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
                // The current sync id is passed so the sync's own tables are not reported as
                // conflicts; the first conflict aborts the update.
                if (syncValidation.mirrorTableNameExists(mirrorTable.getName(), sync.getEntityId(), mirrorDbInfo)) {
                    throw new LordeTiaException("Cannot update synchronization - some other synchronization uses the mirror table name '"
                            + mirrorTable.getName() + "'.");
                }
            }

            // Rename
            for(MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
                // This pass calls rename for every mirror table that has a snapshot entry,
                // including ones whose name stayed the same.
                MirrorTablesSnapshot previousMirrorTables = previousSync.getMirrorTables();
                MirrorTableSnapshot previousMirrorTable = previousMirrorTables.findById(mirrorTable.getEntityId());
                if (previousMirrorTable == null) {
                    continue;
                }

                // The snow object type is passed so the file-based rename can build folder paths.
                rename.run(previousMirrorTable.getName(), mirrorTable.getName(), sync.getEntityId(),
                        sync.getSnowObject().getType()
                );
            }
        }
    }
}
