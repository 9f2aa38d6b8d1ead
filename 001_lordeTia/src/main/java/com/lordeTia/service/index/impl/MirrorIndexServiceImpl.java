/*
 * Reconciles the indexes on a mirror database table with a desired set, and copies user-defined
 * indexes from one table to another. applyChanges loads the table's current indexes and sets aside
 * those on audit columns. It creates the missing desired indexes under a generated name prefix.
 * Then it drops the extra ones, but only those named with the replication prefix.
 * copyUserDefinedIndexes takes the source indexes that lack the replication prefix and the target
 * does not have, and creates them under the user-defined prefix. Every database call resolves the
 * mirror database service again from the sync id.
 */
package com.lordeTia.service.index.impl;

import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.index.MirrorIndexService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.util.StringUtilsExtension;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MirrorIndexServiceImpl implements MirrorIndexService {
    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private IndexReplicationFeature indexReplicationFeature;

    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Override
    public void applyChanges(Long syncId, String tableName, Indexes indexesToSync) {
        taskLogger.log("Loading existing indexes from mirror database table '%s'", tableName, this.getClass());

        Indexes indexesDB = mirrorDatabases.findBySyncId(syncId).getMirrorDatabaseService().getIndexes(tableName);
        logDebugIndexes("Mirror database index: %s", indexesDB);

        taskLogger.log("Indexes loaded. Count = %,d", indexesDB.size(), this.getClass());

        // Audit-column indexes are removed from the loaded set, so they are neither counted as
        // existing nor dropped as extra.
        Indexes auditColumnsIndexes = indexesDB.filterByColumnPrefix(auditColumnsConfig.getAuditColumnPrefix());
        if(!auditColumnsIndexes.isEmpty()) {
            taskLogger.log("Ignoring audit column indexes. Count = %d", auditColumnsIndexes.size(), this.getClass());

            indexesDB = indexesDB.subtract(auditColumnsIndexes);
        }

        // Creating missing indexes
        Indexes indexesToAdd = indexesToSync.subtract(indexesDB);
        // The rename comes after the subtraction, so the generated names play no part in that
        // comparison. With prefix "ix_", sync 42 and time 1000 ms, names start with "ix_42_1000_".
        indexesToAdd = indexesToAdd.rename(getPrefix(syncId, indexReplicationFeature.getIndexNamePrefix()));

        // The desired set is compared with the database set twice: missing indexes are created
        // here, and extra ones are passed to removeIndexes below.
        createIndexes(syncId, tableName, indexesToAdd);

        // Removing unnecessary indexes
        removeIndexes(syncId, tableName, indexesDB.subtract(indexesToSync));
    }

    @Override
    public void copyUserDefinedIndexes(Long syncId, String fromTable, String toTable) {
        taskLogger.log("Copying user defined indexes from '%s' to '%s'", fromTable, toTable, this.getClass());

        //TODO is def of Index ok? what if it's casesensitive?
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findBySyncId(syncId).getMirrorDatabaseService();

        Indexes indexesFrom = mirrorDatabaseService.getIndexes(fromTable);
        // Indexes that carry the replication prefix are left out, so only other indexes on the
        // source are copied.
        indexesFrom = indexesFrom.getNotStartingWith(indexReplicationFeature.getIndexNamePrefix());
        logDebugIndexes("Mirror database index: %s", indexesFrom);

        Indexes indexesTo = mirrorDatabaseService.getIndexes(toTable);

        // Indexes the target already has are subtracted, so the count logged below is the number
        // sent for creation.
        indexesFrom = indexesFrom.subtract(indexesTo);
        indexesFrom = indexesFrom.rename(getPrefix(syncId, indexReplicationFeature.getUserDefinedIndexNamePrefix()));

        createUserDefinedIndexes(syncId, toTable, indexesFrom);

        taskLogger.logDebug("Copied user defined indexes. Count = %,d.", indexesFrom.size(), this.getClass());
    }

    /**
     * Builds prefix + syncId + "_" + current epoch milliseconds + "_", so prefixes differ between
     * syncs and between runs in different milliseconds.
     */
    private String getPrefix(Long syncId, String prefix) {
        return prefix + syncId + "_" + new Date().getTime() + "_";
    }

    private void logDebugIndexes(String message, Indexes indexesDB) {
        for (Index index : indexesDB) {
            taskLogger.logDebug(message, index, this.getClass());
        }
    }

    private void createIndexes(Long syncId, String tableName, Indexes indexesToAdd) {
        // An empty set makes no database call.
        if(!indexesToAdd.isEmpty()) {
            taskLogger.log("Creating indexes. Count = %,d", indexesToAdd.size(), this.getClass());

            mirrorDatabases.findBySyncId(syncId).getMirrorDatabaseService().createIndexes(tableName, indexesToAdd);

            taskLogger.log("Indexes created.", this.getClass());
        } else {
            taskLogger.logDebug("Not creating any indexes because no new indexes were found.", this.getClass());
        }
    }

    private void createUserDefinedIndexes(Long syncId, String tableName, Indexes indexesToAdd) {
        if(!indexesToAdd.isEmpty()) {
            // The log lists each index in its columns-only string form, joined with ", ".
            String indexNames = StringUtilsExtension.join(indexesToAdd.toStringsOnlyColumns(), ", ");
            taskLogger.log("Creating user defined indexes. Count = %,d. Indexes: %s.", indexesToAdd.size(), indexNames, this.getClass());

            mirrorDatabases.findBySyncId(syncId).getMirrorDatabaseService().createIndexes(tableName, indexesToAdd);

            taskLogger.log("User defined indexes created.", this.getClass());
        } else {
            taskLogger.log("Not creating user defined indexes because none was found.", this.getClass());
        }
    }

    private void removeIndexes(Long syncId, String tableName, Indexes indexesToRemove) {
        // Only indexes whose names start with the replication prefix are dropped.
        Indexes indexesToRemoveWithoutUserDefined = indexesToRemove.getStartingWith(indexReplicationFeature.getIndexNamePrefix());

        if(!indexesToRemoveWithoutUserDefined.isEmpty()) {
            taskLogger.log("Removing indexes.", this.getClass());

            mirrorDatabases.findBySyncId(syncId).getMirrorDatabaseService().dropIndexes(tableName, indexesToRemoveWithoutUserDefined);

            taskLogger.log("Indexes removed.", this.getClass());
        }

        // The remaining indexes stay on the table and are only logged. This includes indexes
        // carrying the user-defined prefix, unless that prefix itself starts with the replication
        // prefix.
        Indexes userDefinedIndexes = indexesToRemove.getNotStartingWith(indexReplicationFeature.getIndexNamePrefix());
        if(!userDefinedIndexes.isEmpty()) {
            taskLogger.log("Did not remove some indexes because they were not created by LordeTia: %s", StringUtilsExtension.join(userDefinedIndexes.getToStrings(), ", "), this.getClass());
        }
    }
}
