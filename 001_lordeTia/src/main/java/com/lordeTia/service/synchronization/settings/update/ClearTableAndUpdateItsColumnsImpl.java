/*
 * Brings the relational mirror tables of a synchronization in line with detected column changes,
 * first emptying them when ShouldClearSync asks for it. For each mirror table that exists in the
 * priority mirror database, it may truncate the table, then updates the schema, then may fill
 * default values into new columns. Backup syncs and mirror tables that do not exist are skipped.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.db.MirrorColumnsUpdater;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.synchronization.log.SynchronizationLogger;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.default_value_filler.DefaultValueFiller;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClearTableAndUpdateItsColumnsImpl implements ClearTableAndUpdateItsColumns {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final MirrorDatabases mirrorDatabases;
    private final MirrorColumnsUpdater mirrorColumnsUpdater;
    private final DefaultValueFiller defaultValueFiller;
    private final SynchronizationLogger syncLogger;
    private final MirrorLoggerService mirrorLoggerService;

    public ClearTableAndUpdateItsColumnsImpl(MirrorDatabases mirrorDatabases,
                                             MirrorColumnsUpdater mirrorColumnsUpdater,
                                             DefaultValueFiller defaultValueFiller,
                                             SynchronizationLogger syncLogger,
                                             MirrorLoggerService mirrorLoggerService) {
        this.mirrorDatabases = mirrorDatabases;
        this.mirrorColumnsUpdater = mirrorColumnsUpdater;
        this.defaultValueFiller = defaultValueFiller;
        this.syncLogger = syncLogger;
        this.mirrorLoggerService = mirrorLoggerService;
    }

    @Override
    public void run(SynchronizationEntity synchronizationEntity,
                    AbstractSncObject sncObject,
                    ShouldClearSync shouldClearSync,
                    Changes changes,
                    ChangedColumns updatesNotReflectedToDb,
                    CleanAndSyncToTmpTable clean,
                    boolean includeDefaultValuesToNewColumn,
                    IndexReplicationFeatureState indexReplicationFeatureState) {
        // Backup and backup-attachment syncs return before the mirror database is looked up.
        if (synchronizationEntity.isBackupOrBackupAttachmentType()) {
            return;
        }
        final MirrorDatabaseService mirrorDatabaseService = mirrorDatabases
                .findByMirrorDbId(synchronizationEntity.getMirrorDbPriorityId())
                .getMirrorDatabaseService();
        for (MirrorTableEntity mirrorTable : synchronizationEntity.getMirrorTables()) {
            // A mirror table missing from the database is neither cleared nor changed, and the
            // loop moves on to the next one.
            if (mirrorDatabaseService.tableExists(mirrorTable.getName())) {
                if (shouldClearSync.isShouldClear()) {
                    logReasonsForTableTruncation(mirrorTable.getName(), shouldClearSync);
                    // Truncation happens before the schema update, so column changes are applied
                    // to an already empty table. clean.isEnabled() is passed along with the table
                    // name.
                    mirrorDatabaseService.deleteAllDataFromTable(mirrorTable.getName(),
                                                                 clean.isEnabled());
                }
                // Runs whether or not the table was cleared. The updater also receives whether
                // ShouldClearSync found non-updatable column changes, together with the
                // updatesNotReflectedToDb set.
                mirrorColumnsUpdater.updateMirrorTableSchema(synchronizationEntity,
                                                             sncObject,
                                                             changes,
                                                             shouldClearSync.isNonUpdatableChangeOnColumns(),
                                                             updatesNotReflectedToDb,
                                                             indexReplicationFeatureState);
                // Defaults are filled only into a table that kept its rows. Example: shouldClear
                // false with includeDefaultValuesToNewColumn true fills them, while shouldClear
                // true skips this because the table was just emptied.
                if (!shouldClearSync.isShouldClear() && includeDefaultValuesToNewColumn) {
                    defaultValueFiller.fillInDefaultValues(synchronizationEntity.getEntityId(), changes, sncObject);
                }
            }
        }
    }

    /**
     * Writes the truncation reason for this table to the sync log and, as a NORMAL entry, to the
     * mirror log.
     */
    private void logReasonsForTableTruncation(String tableName, ShouldClearSync shouldClearSync) {
        final String message = shouldClearSync.getReasonOfTruncation(tableName);
        syncLogger.log(logger, message);
        mirrorLoggerService.logMessage(message, MirrorLogger.MessageType.NORMAL);
    }
}
