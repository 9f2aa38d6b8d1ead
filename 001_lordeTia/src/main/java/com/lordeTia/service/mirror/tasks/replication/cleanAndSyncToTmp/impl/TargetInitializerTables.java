/*
 * Prepares database-table targets for a tmp round. For each mirror table of the sync it may log
 * the later rename; unless the run resumes the last sync, it drops the table's tmp and resume
 * tables under the safe guard and clears the stored tmp name. It also checks whether any mirror
 * table already exists in the priority mirror database. Tmp names are built with one shared
 * TmpTableNameDbTables instance.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.syncToTmp.TmpTableName;
import com.lordeTia.service.mirror.db.syncToTmp.TmpTableNameDbTables;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.stereotype.Component;

/**
 * This class contains concrete logic for table synchronization.
 */
@Component
public class TargetInitializerTables implements TargetInitializer {
    private final TaskLogger taskLogger;
    private final MirrorDatabases mirrorDatabases;
    /**
     * Created here rather than injected, and used only by getTmpTableName.
     */
    private final TmpTableName tmpTableName = new TmpTableNameDbTables();
    private final SynchronizationService syncService;
    private final SafeGuard safeGuard;

    public TargetInitializerTables(final MirrorDatabases mirrorDatabases,
                                   final TaskLogger taskLogger,
                                   final SynchronizationService syncService,
                                   final SafeGuard safeGuard) {
        this.mirrorDatabases = mirrorDatabases;
        this.taskLogger = taskLogger;
        this.syncService = syncService;
        this.safeGuard = safeGuard;
    }

    @Override
    public int deleteTmpData(final MirrorJobData jobData) {
        final MirrorDatabaseService mirrorDatabaseService = mirrorDatabases
            .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
            .getMirrorDatabaseService();

        int deletedCount = 0;

        for (final MirrorTableEntity mirrorTable :jobData.getSync().getMirrorTables()) {
            // This only writes to the log and repeats once per table.
            if (jobData.useSyncToTmpTable()) {
                taskLogger.log("After the synchronization finishes the temporary table will be renamed to " + mirrorTable.getName(), getClass());
            }

            // Remove tmp tables
            if (jobData.getSyncStart().getMode() != SyncStart.Mode.RESUME_THE_LAST_SYNC && StringUtilsExtension.hasLength(mirrorTable.getTmpName())) {
                // Reached only for non-resume starts on tables that have a tmp name. A table
                // without a tmp name is skipped and is not counted.
                taskLogger.log("Deleting temporary table %s.", mirrorTable.getTmpName(), getClass());
                safeGuard.with(jobData.getSync(), SafeGuardToken.SYNCHRONIZATION_DELETE)
                    .run(() -> {
                        // Both drops use the if-exists call, so a tmp or resume table that is not
                        // present does not stop the loop.
                        mirrorDatabaseService.deleteTableIfExists(mirrorTable.getTmpName());
                        // delete also the resuming tmp table
                        mirrorDatabaseService.deleteTableIfExists(mirrorTable.getTmpNameResume());
                    });
                // Cleared outside the guard, keyed by the table's entity id.
                syncService.clearTmpMirrorTableName(mirrorTable.getEntityId());
                taskLogger.log("Deleted temporary table.", getClass());

                // Counts tables processed, not tables that were actually present. For example,
                // three tables with tmp names give 3 even if none of their tmp tables existed.
                deletedCount++;
            }
        }
        return deletedCount;
    }

    @Override
    public boolean atLeastOnMirrorTableExists(final SynchronizationEntity sync) {
        boolean atLeastOnMirrorTableExists = false;

        // Stops at the first table that exists; with no mirror tables the result is false. The
        // mirror database is looked up again on each iteration.
        for (final MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
            if (mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService().tableExists(mirrorTable.getName())) {
                atLeastOnMirrorTableExists = true;
                break;
            }
        }

        return atLeastOnMirrorTableExists;
    }

    @Override
    public String getTmpTableName(final SynchronizationEntity sync, final Long uniqueId, final Integer tableCount) {
        // Unlike the cloud-file variant, this name does not depend on the mirror database.
        return tmpTableName.getName(sync.getId(), sync.getMirrorTableName(), sync.getSnowObject().getType(), uniqueId, tableCount);
    }
}
