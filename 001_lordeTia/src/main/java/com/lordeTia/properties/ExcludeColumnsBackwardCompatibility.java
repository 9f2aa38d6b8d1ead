/*
 * One-time upgrade step that adds to each table's excluded columns every latest column that is in
 * neither the sync list nor the excluded list. As a result, columns that were never explicitly
 * chosen count as excluded. The synchronization ids are read in one transaction, and each
 * synchronization is then loaded and changed in its own runInTransaction call. It reads the latest
 * columns that LatestColumnsBackwardCompatibility fills, and its order is defined relative to that
 * step.
 */
package com.lordeTia.properties;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ExcludeColumnsBackwardCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SynchronizationDao syncDao;
    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    @Override
    public void ensure() {
        logger.info("Ensuring backwards compatibility. This task makes sure that 'snowObject.getExcludedColumns' " +
                "is properly filled in even for synchronization created in LordeTia < 4.2.");

        List<Long> syncIds = transactionalCallbackExecutor.queryInTransaction(() -> syncDao.findAllIds());

        // An empty list is only logged; the loop below then does nothing and the final message is
        // still written.
        if (syncIds.isEmpty()){
            logger.info("Nothing to do - no synchronization found.");
        }

        for (var syncId : syncIds) {
            transactionalCallbackExecutor.runInTransaction(() -> {
                SynchronizationEntity sync = syncDao.findById(syncId);
                for (TableMetaData tableMetaData : sync.getSnowObject().getTablesMetaData()) {
                    // Names are copied into HashSets so that each latest column is checked with
                    // constant-time lookups instead of list scans.
                    Set<String> columnsToSync = new HashSet<>(tableMetaData.getColumnsToSync().getNames());
                    Set<String> columnsNotToSync = new HashSet<>(tableMetaData.getColumnsNotToSync().getNames());

                    for (SnowColumnEntity latestColumn : tableMetaData.getLatestColumns()) {
                        String columnName = latestColumn.getName();
                        if (!columnsToSync.contains(columnName) && !columnsNotToSync.contains(columnName)) {
                            logger.info("[SyncId={}], [SyncName={}]: excluding column '{}'", syncId, sync.getName(), columnName);
                            // A copy made by newFromThisIndexesIgnoring is added rather than the
                            // latest column object itself.
                            tableMetaData.getColumnsNotToSync().add(latestColumn.newFromThisIndexesIgnoring());
                        }
                    }
                }
            });
        }

        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.excludedColumns.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }

    @Override
    public int getOrder(){
        // ORDER is 0, so this returns 1, one step after LatestColumnsBackwardCompatibility.
        return LatestColumnsBackwardCompatibility.ORDER + 1;
    }
}
