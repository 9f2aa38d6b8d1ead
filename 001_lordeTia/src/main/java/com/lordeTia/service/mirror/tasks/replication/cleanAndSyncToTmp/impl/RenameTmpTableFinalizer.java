/*
 * Finishes a tmp-table round by swapping each mirror table with its freshly filled tmp table. For
 * each table, any backup is dropped, the live table is renamed to the backup name, the tmp table
 * takes the live name, and then the backup is counted and dropped. The mirror database is looked
 * up once from the sync's priority mirror DB id and reused for every table. Backup row counts are
 * summed into the result unless counting is turned off or a count fails, in which case the total
 * becomes empty.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.TmpTableFinalizer;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.lang.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Class for finishing the tmp table round. We need to rename the original table
 * to somewhere and then rename the tmp table to that original table name.
 * Then we remove the original table.
 */
@Component
public class RenameTmpTableFinalizer implements TmpTableFinalizer {
    private final TaskLogger taskLogger;
    private final MirrorDatabases mirrorDatabases;
    private final PropertiesAccessor propertiesAccessor;

    public RenameTmpTableFinalizer(final TaskLogger taskLogger,
                                   final MirrorDatabases mirrorDatabases,
                                   final PropertiesAccessor propertiesAccessor) {
        this.taskLogger = taskLogger;
        this.mirrorDatabases = mirrorDatabases;
        this.propertiesAccessor = propertiesAccessor;
    }

    @Override
    public FinalizerResult finalize(final MirrorJobData jobData) {
        final MirrorDatabaseService mirrorDatabaseService = mirrorDatabases
            .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
            .getMirrorDatabaseService();

        // Counting defaults to on when the property is absent, and it costs one row-count query
        // per backup table.
        final boolean countRecords = propertiesAccessor
            .getBooleanProperty("lordeTia.replication.mirrorDb.countRecords", true);

        // Empty means the total is unknown. Once it is empty it stays empty for the rest of the
        // loop, because Optional.map skips the count lambda on an empty value.
        Optional<Long> numberOfRowsToDelete = countRecords ? Optional.of(0L) : Optional.empty();

        final List<String> targetTables = new ArrayList<>(1);
        final List<String> tmpTables = new ArrayList<>(1);

        for (final MirrorTableEntity mirrorTable :jobData.getSync().getMirrorTables()) {
            final String tmpTableName = mirrorTable.getTmpName();
            final String backupTableName = jobData.getOptions().getCleanAndSyncToTmpTable().getBackupTableName(mirrorTable.getEntityId());

            // Remove backup table if it exists.
            taskLogger.log("Removing table %s if it exists.", backupTableName, getClass());
            // Clears the backup name before the live table is renamed onto it; the returned flag
            // only chooses the log wording.
            final boolean dropped = mirrorDatabaseService.deleteTableIfExists(backupTableName);
            taskLogger.log("Table %s %s.", backupTableName, dropped ? "removed" : "does not exist", getClass());

            // Rename the current table to backup table.
            taskLogger.log("Renaming %s table to %s", mirrorTable.getName(), backupTableName, getClass());
            // The live table has to move out first, because only then is its name free for the tmp
            // table in the next rename.
            mirrorDatabaseService.renameTable(mirrorTable.getName(), backupTableName);
            taskLogger.log("Table %s renamed to %s", mirrorTable.getName(), backupTableName, getClass());

            // Rename the tmp table to the target table name
            taskLogger.log("Renaming %s to %s", tmpTableName, mirrorTable.getName(), getClass());
            mirrorDatabaseService.renameTable(tmpTableName, mirrorTable.getName());
            taskLogger.log("Table %s renamed to %s", tmpTableName, mirrorTable.getName(), getClass());

            // Lastly remove the backup table
            taskLogger.log("Removing backup table %s", backupTableName, getClass());
            // The rows are counted before the drop because they are gone afterwards. A failed
            // count clears the total but does not stop the drop. For example, backups holding 10
            // and 5 rows give Optional.of(15).
            try {
                // Count the rows of the backup table before it gets removed.
                numberOfRowsToDelete = numberOfRowsToDelete
                    .map(it -> NumberUtils.nullSafeLongAdd(
                        it,
                        mirrorDatabaseService.getNumberOfRows(backupTableName, Conditions.empty())
                    ));
            } catch (final Exception e) {
                numberOfRowsToDelete = Optional.empty();
                taskLogger.logWarning("Failed to count records in %s", backupTableName, getClass());
                taskLogger.logStackTrace(e);
            }
            mirrorDatabaseService.deleteTableIfExists(backupTableName);
            taskLogger.log("Table %s removed.", backupTableName, getClass());

            // Names are added only after the swap for that table has finished, so the two lists
            // stay index-aligned.
            targetTables.add(mirrorTable.getName());
            tmpTables.add(tmpTableName);
        }

        return new FinalizerResult(numberOfRowsToDelete, Optional.of(0L), targetTables, tmpTables);
    }
}
