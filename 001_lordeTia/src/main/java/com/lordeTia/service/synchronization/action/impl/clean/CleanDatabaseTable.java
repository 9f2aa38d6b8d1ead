/*
 * Cleans a synchronization whose data sits in mirror database tables. For each mirror table of the
 * sync that exists in the priority mirror database, clean empties the table and its two temporary
 * variants, after computing once the row total across all tables. Missing tables are logged and
 * skipped. The activity log is persisted after every table, and the result records only whether
 * any table existed.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;

import org.springframework.stereotype.Component;

@Component
public class CleanDatabaseTable implements Clean {

    private final MirrorDatabases mirrorDatabases;
    private final ActivityLogService activityLogService;
    private final TaskLogger taskLogger;

    public CleanDatabaseTable(MirrorDatabases mirrorDatabases, ActivityLogService activityLogService, TaskLogger taskLogger) {
        this.mirrorDatabases = mirrorDatabases;
        this.activityLogService = activityLogService;
        this.taskLogger = taskLogger;
    }

    @Override
    public CleanResult clean(SynchronizationEntity sync, ActivityLogEntity activityLog, CleanActionContext context) {
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();

        boolean atLeastOneTableExists = false;
        // Null marks that the total has not been counted yet.
        Long totalToDelete = null;
        for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
            if (mirrorDatabaseService.tableExists(mirrorTable.getName())) {

                atLeastOneTableExists = true;

                // This counts rows across all mirror tables of the sync, not just this one, and is
                // computed once, at the first existing table. Example: tables of 100 and 50 rows give 150
                // before the first one is emptied.
                if (totalToDelete == null) {
                    totalToDelete = getTotalToDelete(sync, activityLog);
                }
                activityLog.setTotalToDelete(totalToDelete);

                taskLogger.log("Cleaning synchronization. Mirror table: %s", mirrorTable.getName(), getClass());

                // The flag from the context is passed to every delete call; what it changes is up
                // to the mirror database service.
                mirrorDatabaseService.deleteAllDataFromTable(mirrorTable.getName(), context.isCleanAndSyncToTmpTable());
                mirrorDatabaseService.deleteAllDataFromTable(mirrorTable.getTmpName(), context.isCleanAndSyncToTmpTable());
                mirrorDatabaseService.deleteAllDataFromTable(mirrorTable.getTmpNameResume(), context.isCleanAndSyncToTmpTable());

                taskLogger.log("Synchronization has been cleaned.", getClass());
                taskLogger.log("Incremental Load synchronization will be triggered.", getClass());

                // The deleted count is the precomputed total, not a measured count, so after the
                // first existing table it already equals the sum for all tables.
                activityLog.setDeletedCount(totalToDelete);

            } else {
                taskLogger.log("Table '" + mirrorTable.getName() + "' does not exist => nothing to clean.", getClass());
                // This sets a zero total only while no earlier table in the loop has set one.
                if (!atLeastOneTableExists) {
                    activityLog.setTotalToDelete(0L);
                }
            }

            // Runs for existing and missing tables alike; with an empty table list nothing is
            // persisted and the result reports no table.
            activityLogService.updateChangeableFields(activityLog);
        }

        return new CleanResultDatabaseTable(atLeastOneTableExists);
    }

    /**
     * Sums the row counts of every mirror table, with no existence check, and persists the running
     * sum after each one; for 100 and 50 rows the log shows 100, then 150.
     */
    private Long getTotalToDelete(SynchronizationEntity sync, ActivityLogEntity activityLog) {
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();
        Long totalToDelete = 0L;
        for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
            totalToDelete = totalToDelete + mirrorDatabaseService.getNumberOfRows(mirrorTable.getName(), Conditions.empty());
            activityLog.setTotalToDelete(totalToDelete);
            activityLogService.updateChangeableFields(activityLog);
        }
        return totalToDelete;
    }
}
