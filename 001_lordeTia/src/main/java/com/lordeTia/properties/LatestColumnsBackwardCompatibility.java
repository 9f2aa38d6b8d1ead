/*
 * One-time upgrade step that loads every synchronization and, for each table whose latest columns
 * are empty, fills them with copies of its columns to sync. Everything runs in a single
 * transaction, and tables that already have latest columns are left untouched. The changes are
 * made on the loaded entities, with no explicit save call.
 */
package com.lordeTia.properties;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * The point of this is to copy columns to sync to latest columns if latest columns are not present.
 */
public class LatestColumnsBackwardCompatibility implements BackwardsCompatibility {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * ExcludeColumnsBackwardCompatibility returns ORDER + 1 from getOrder, so it is ordered after
     * this step.
     */
    public static final Integer ORDER = 0;

    @Autowired
    private SynchronizationDao syncDao;

    @Override
    @Transactional
    public void ensure() {
        logger.info("Ensuring backwards compatibility. This task check if 'latestColumns' are present and if not " +
                "columns to synchronize are copied to the 'latestColumns'");

        // All synchronizations are loaded at once inside the one transaction, unlike the per-id
        // transactions in ExcludeColumnsBackwardCompatibility.
        List<SynchronizationEntity> syncs = syncDao.loadAll();

        if (syncs.isEmpty()){
            logger.info("Nothing to do - no synchronization found.");
        }

        for (SynchronizationEntity sync : syncs) {
            for (TableMetaData tableMetaData : sync.getSnowObject().getTablesMetaData()) {
                // Only empty lists are filled, so a second run over the same data changes nothing.
                if (tableMetaData.getLatestColumns().isEmpty()){
                    logger.info("Synchronization {} does not have latestColumns configured. Copying from 'columns to synchronize'.", sync);
                    for (SnowColumnEntity snowColumnEntity : tableMetaData.getColumnsToSync()) {
                        // Each column is copied with newFromThisIndexesIgnoring instead of sharing
                        // the entity held in the columns to sync.
                        tableMetaData.getLatestColumns().add(snowColumnEntity.newFromThisIndexesIgnoring());
                    }
                }
            }
        }

        logger.info("Backwards compatibility ensured.");
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return "lordeTia.backwardCompatibility.latestColumns.finished";
    }

    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_PROPERTIES_LOADED;
    }
}
