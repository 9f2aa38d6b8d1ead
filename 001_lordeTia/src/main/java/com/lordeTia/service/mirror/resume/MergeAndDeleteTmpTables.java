/*
 * Merges the rows held in each mirror table's temporary table into another table when a
 * synchronization is resumed, then either drops the temporary table or empties it. The two public
 * entry points differ only in that final clean-up, which is passed down as Operation. A normal
 * resume merges each temporary table into its target table. A resumed clean-and-sync-to-temp run
 * instead renames the temporary table to, or merges it into, a separate resume table, so the
 * target table is not touched. Mirror tables without a temporary name are skipped in both paths.
 */
package com.lordeTia.service.mirror.resume;

import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.MergeTmpMirrorTables;
import com.lordeTia.util.StringUtilsExtension;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MergeAndDeleteTmpTables {

    /**
     * Applied through runWithPrefix; the rename branch and the delete helpers write the same text
     * into their messages directly instead.
     */
    private static final String LOG_PREFIX = "Temp. table: ";

    @Autowired
    protected MirrorDatabases mirrorDatabases;

    @Autowired
    private MergeTmpMirrorTables mergeTmpMirrorTables;

    @Autowired
    private TaskLogger taskLogger;

    public void mergeTmpTablesIntoTargetTableAndDropTmp(MirrorJobData jobData) {
        mergeTmpTablesIntoTargetTable(jobData, Operation.DROP_TABLE);
    }

    public void mergeTmpTablesIntoTargetTableAndDeleteAllData(MirrorJobData jobData) {
        mergeTmpTablesIntoTargetTable(jobData, Operation.TRUNCATE);
    }

    private void mergeTmpTablesIntoTargetTable(MirrorJobData jobData, Operation operation) {
        final List<MirrorTableEntity> mirrorTables = jobData.getSync().getMirrorTables();

        // Both flags must hold; any other combination falls through to the plain merge into the
        // target table.
        if (jobData.isResumed() && jobData.useSyncToTmpTable()) {
            mergeResumedCleanSync(jobData, operation, mirrorTables);
            return;
        }

        taskLogger.runWithPrefix(LOG_PREFIX, () -> {
            taskLogger.log(
                "Synchronization resumed => merging data from TMP table to target table " +
                    "=> will delete TMP table so that we can download data to an empty TMP table " +
                    "(which is faster than update)", getClass());

            for (MirrorTableEntity mirrorTable : mirrorTables) {
                // Tables without a temporary name have nothing staged, so neither the merge nor
                // the clean-up runs for them.
                if (StringUtilsExtension.hasLength(mirrorTable.getTmpName())) {
                    // The second-to-last argument is true only when the sync rotates to a single
                    // table. mergeResumedCleanSync passes the same nine arguments, except that the
                    // target there is the resume table.
                    mergeTmpMirrorTables.merge(
                        jobData.getSync(),
                        new MergeTmpMirrorTables.TmpTableName(mirrorTable.getTmpName()),
                        mirrorTable.getName(),
                        jobData.getMirrorColumnsToSync(),
                        jobData.getSncTable().getMainTable().getSysColumns(),
                        jobData.getOptions().getDeleteConfig(),
                        jobData.getFutureManager(),
                        jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE,
                        jobData.getMergeConfig()
                    );
                    // Clean-up runs only after the merge call returns, so a merge that throws
                    // leaves the temporary table and its rows in place.
                    if (operation == Operation.DROP_TABLE) {
                        deleteTemporaryTable(jobData, mirrorTable);
                    } else {
                        deleteDataFromTemporaryTable(jobData, mirrorTable);
                    }
                }
            }
        });
    }

    /**
     * On a resume where the resume table does not exist yet, the temporary table is simply
     * renamed, which frees the temporary name for the next download. When the resume table already
     * exists, the new temporary rows are merged into it and the temporary table is then dropped or
     * truncated. The rename branch does no clean-up, because no table is left under the temporary
     * name.
     */
    private void mergeResumedCleanSync(
        MirrorJobData jobData, Operation operation, List<MirrorTableEntity> mirrorTables
    ) {
        taskLogger.log(
            "Temp. table: Synchronization resumed and Clean And Sync to TMP is used " +
                "=> merging data from TMP table to another TMP table " +
                "=> will delete the first TMP table so that we can download data to an empty TMP table " +
                "(which is faster than update)", getClass());

        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases
            .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
            .getMirrorDatabaseService();

        for (MirrorTableEntity mirrorTable : mirrorTables) {
            if (!StringUtilsExtension.hasLength(mirrorTable.getTmpName())) {
                continue;
            }
            // Example: on the first resume, the temporary table exists and the resume table does
            // not, so the temporary table is renamed. On the second resume, the resume table is
            // found, so the newly downloaded rows are merged into it.
            if (!mirrorDatabaseService.tableExists(mirrorTable.getTmpNameResume())) {
                taskLogger.log("Temp. table:  Renaming '%s' to '%s'",
                    mirrorTable.getTmpName(), mirrorTable.getTmpNameResume(), getClass());
                mirrorDatabaseService.renameTable(mirrorTable.getTmpName(), mirrorTable.getTmpNameResume());
            } else {
                String tmpTableName = mirrorTable.getTmpName();
                String resumeTarget = mirrorTable.getTmpNameResume();
                taskLogger.runWithPrefix(LOG_PREFIX, () -> mergeTmpMirrorTables.merge(
                    jobData.getSync(),
                    new MergeTmpMirrorTables.TmpTableName(tmpTableName),
                    resumeTarget,
                    jobData.getMirrorColumnsToSync(),
                    jobData.getSncTable().getMainTable().getSysColumns(),
                    jobData.getOptions().getDeleteConfig(),
                    jobData.getFutureManager(),
                    jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE,
                    jobData.getMergeConfig()
                ));
                if (operation == Operation.DROP_TABLE) {
                    deleteTemporaryTable(jobData, mirrorTable);
                } else {
                    deleteDataFromTemporaryTable(jobData, mirrorTable);
                }
            }
        }
    }

    /**
     * Looks up the mirror database again from the sync's priority id and drops the table named by
     * getTmpName.
     */
    private void deleteTemporaryTable(MirrorJobData jobData, MirrorTableEntity mirrorTable) {
        taskLogger.log("Temp. table: Deleting temporary table %s.", mirrorTable.getTmpName(), getClass());
        this.mirrorDatabases
            .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
            .getMirrorDatabaseService()
            .deleteTableIfExists(mirrorTable.getTmpName());
        taskLogger.log("Temp. table: Deleted temporary table.", getClass());
    }

    /**
     * Keeps the temporary table but removes its rows, so the next download writes into an existing
     * empty table.
     */
    private void deleteDataFromTemporaryTable(MirrorJobData jobData, MirrorTableEntity mirrorTable) {
        taskLogger.log(
            "Temp. table: Deleting data from temporary table %s.", mirrorTable.getTmpName(), getClass());
        this.mirrorDatabases
            .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
            .getMirrorDatabaseService()
            .deleteAllDataFromTable(mirrorTable.getTmpName());
        taskLogger.log("Temp. table: Deleted data from temporary table.", getClass());
    }

    /**
     * DROP_TABLE removes the temporary table after the merge; TRUNCATE keeps the table and deletes
     * its rows.
     */
    private enum Operation {DROP_TABLE, TRUNCATE}
}
