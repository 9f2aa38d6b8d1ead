/*
 * Merges rows from temporary tables into their target mirror tables through the mirror database
 * service of the synchronization's priority mirror database, and returns the counts. Both
 * mergeAndDelete overloads drop the source table afterwards, while merge keeps it; all three
 * delegate to one private method. The merge runs on the data processing thread through the future
 * manager, and the calling thread waits for its result before it logs and optionally deletes.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MergeConfig;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.ShardConfig;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MergeTmpMirrorTables {

    private final TaskLogger taskLogger;
    private final MirrorDatabases mirrorDatabases;
    private final SafeGuard safeGuard;

    @Autowired
    public MergeTmpMirrorTables(TaskLogger taskLogger,
                                MirrorDatabases mirrorDatabases,
                                SafeGuard safeGuard) {
        this.taskLogger = taskLogger;
        this.mirrorDatabases = mirrorDatabases;
        this.safeGuard = safeGuard;
    }

    /**
     * Merges every mirror table of the synchronization from its tmp name into its name and adds
     * the counts together, starting from Counts.ZERO. With no mirror tables the result stays
     * Counts.ZERO.
     */
    public Counts mergeAndDelete(SynchronizationEntity sync, MirrorColumns mirrorColumns, SysColumns sysColumns, DeleteConfig deleteConfig,
                           FutureManager futureManager, boolean isSharded, MergeConfig mergeConfig) {
        Counts counts = Counts.ZERO;

        for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) {
            counts = counts.add(mergeMirrorTable(sync, new TmpTableName(mirrorTable.getTmpName()), mirrorTable.getName(),
                    mirrorColumns, sysColumns, deleteConfig, futureManager, true, isSharded, mergeConfig));
        }
        return counts;
    }

    public Counts mergeAndDelete(SynchronizationEntity sync, TmpTableName sourceTable, String targetTable, MirrorColumns mirrorColumns, SysColumns sysColumns,
                           DeleteConfig deleteConfig, FutureManager futureManager, boolean isSharded, MergeConfig mergeConfig) {
        return mergeMirrorTable(sync, sourceTable, targetTable, mirrorColumns, sysColumns, deleteConfig, futureManager, true, isSharded, mergeConfig);
    }

    public Counts merge(SynchronizationEntity sync, TmpTableName sourceTable, String targetTable, MirrorColumns mirrorColumns, SysColumns sysColumns,
                                        DeleteConfig deleteConfig, FutureManager futureManager, boolean isSharded, MergeConfig mergeConfig) {
        return mergeMirrorTable(sync, sourceTable, targetTable, mirrorColumns, sysColumns, deleteConfig, futureManager, false, isSharded, mergeConfig);
    }

    /**
     * A source table that does not exist is skipped with a debug message and contributes zero
     * counts. So a repeated call after the source was dropped returns zero without calling
     * mergeTables.
     */
    private Counts mergeMirrorTable(SynchronizationEntity sync, TmpTableName sourceTableName, String target, MirrorColumns mirrorColumns, SysColumns sysColumns,
                                    DeleteConfig deleteConfig, FutureManager futureManager, boolean deleteTable, boolean isSharded, MergeConfig mergeConfig) {

        MirrorDatabaseService mirrorDatabaseService = this.mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDatabaseService();

        if (!mirrorDatabaseService.tableExists(sourceTableName.name())) {
            taskLogger.logDebug("Not merging %s to %s because it does not exist.", sourceTableName, target, this.getClass());
            return Counts.ZERO;
        }

        taskLogger.log("Merging %s to %s", sourceTableName, target, this.getClass());

        // This call blocks until the data processing thread returns the counts. Deletion is
        // considered only after it returns, so if the merge throws, the source table is left in
        // place.
        Counts counts = futureManager.doInDataProcessingThreadAndWaitForResult(() -> mirrorDatabaseService.mergeTables(sourceTableName.name(), target, mirrorColumns, SysColumnsList.from(sysColumns),
                deleteConfig, ShardConfig.fromBoolean(isSharded), mergeConfig));

        taskLogger.log("Merge finished.", this.getClass());

        if (deleteTable) {
            taskLogger.log("Deleting %s", sourceTableName, this.getClass());
            // The drop goes through the safe guard, keyed by this synchronization and the
            // TMP_TABLE_DELETE token, and uses a drop-if-exists call.
            safeGuard.with(sync, SafeGuardToken.TMP_TABLE_DELETE).run(() -> {
                mirrorDatabaseService.deleteTableIfExists(sourceTableName.name());
            });
            taskLogger.log("Table %s removed.", sourceTableName, this.getClass());
        }

        return counts;
    }

    /**
     * Wraps the temporary table's name so it cannot be mixed up with the plain String target name
     * in the method signatures.
     */
    public record TmpTableName(String name) {
    }
}
