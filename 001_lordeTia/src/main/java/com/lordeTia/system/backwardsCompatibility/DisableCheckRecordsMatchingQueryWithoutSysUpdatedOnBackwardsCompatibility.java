/*
 * Runs as an AFTER_START step and reports IS_FINISHED_PROPERTY_KEY as its finished-property key.
 * ensure does nothing on a clean installation or when no synchronization ids exist. Only ids are
 * read up front. processBatch reloads each entity inside its batch's transaction and makes every
 * decision from that entity's snow object, latest columns, incremental column and filter. The only
 * write is the setCheckRecordsMatchingQuery(false) call on such a loaded entity, and no explicit
 * save follows it.
 */
package com.lordeTia.system.backwardsCompatibility;

import com.google.common.collect.Lists;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.UserQueryEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.service.synchronization.CheckRecordsMatchingQueryPolicy;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * For each existing table synchronization with {@code checkRecordsMatchingQuery=true}, determine based on the presence of
 * the {@code sys_updated_on} column and on the incremental column whether records can be updated since the last run.
 * If they cannot, the table has a filter and the policy allows it, {@code checkRecordsMatchingQuery} is disabled.
 * Synchronizations are processed in batches, each in its own transaction.
 */
@Component(value = "DisableCheckRecordsMatchingQueryWithoutSysUpdatedOnBackwardsCompatibility")
public class DisableCheckRecordsMatchingQueryWithoutSysUpdatedOnBackwardsCompatibility implements BackwardsCompatibility {

    /**
     * Ids per transaction; for example, 25 ids become batches of 10, 10 and 5, because
     * Lists.partition leaves the remainder in a smaller final batch.
     */
    private static final int BATCH_SIZE = 10;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Public so other code can refer to the same finished-property key that
     * getIsFinishedPropertyKey returns.
     */
    public static final String IS_FINISHED_PROPERTY_KEY = "lordeTia.backwardCompatibility.disableNonMatchingCheck.finished";

    private final ConfigService configService;
    private final SynchronizationDao syncDao;
    private final TransactionalCallbackExecutor transactionalCallbackExecutor;

    @Autowired
    public DisableCheckRecordsMatchingQueryWithoutSysUpdatedOnBackwardsCompatibility(ConfigService configService,
                                                                                     SynchronizationDao syncDao,
                                                                                     TransactionalCallbackExecutor transactionalCallbackExecutor) {
        this.configService = configService;
        this.syncDao = syncDao;
        this.transactionalCallbackExecutor = transactionalCallbackExecutor;
    }

    @Override
    public void ensure() {
        logger.info("Started.");

        if (!ConfigUtils.wizardFinished(configService)) {
            logger.info("Nothing to do. This is a clean installation.");
            return;
        }

        // The id list is read in a transaction of its own, separate from the per-batch
        // transactions that follow.
        List<Long> allSyncIds = transactionalCallbackExecutor.queryInTransaction(syncDao::findAllIds);
        if (allSyncIds.isEmpty()) {
            logger.info("Nothing to do - no synchronizations found.");
            return;
        }

        // Each partition is a view of allSyncIds handed to its own runInTransaction call, so 25
        // ids lead to three separate transactions.
        for (List<Long> batch : Lists.partition(allSyncIds, BATCH_SIZE)) {
            transactionalCallbackExecutor.runInTransaction(() -> processBatch(batch));
        }

        logger.info("Finished.");
    }

    /**
     * Skips ids whose entity is gone, is not a table, has the flag already off, or has no latest
     * columns. For the rest it combines the update policy with the presence of a filter.
     */
    private void processBatch(List<Long> syncIds) {
        for (Long syncId : syncIds) {
            SynchronizationEntity sync = syncDao.findById(syncId);

            // The id was read in an earlier transaction, so a null result here is skipped rather
            // than treated as an error.
            if (sync == null) {
                continue;
            }

            if (!(sync.getSnowObject() instanceof SnowTableEntity) || !sync.isCheckRecordsMatchingQuery()) {
                continue;
            }

            List<SnowColumnEntity> latestColumns = sync.getSnowObject().getLatestColumns();
            // With no column metadata, a missing sys_updated_on cannot be told apart from unknown
            // columns, so the sync is left unchanged.
            if (latestColumns.isEmpty()) {
                continue;
            }

            // The middle argument is true only if some latest column's name equals
            // "sys_updated_on" exactly; the comparison is case-sensitive.
            boolean recordsCanBeUpdated = CheckRecordsMatchingQueryPolicy.recordsCanBeUpdatedSinceLastRun(
                sync.getSnowObject().getName(),
                latestColumns.stream().anyMatch(col -> "sys_updated_on".equals(col.getName())),
                sync.getIncrementalColumn()
            );

            // Without a filter, disabling checkRecordsMatchingQuery has no effect, so such syncs are left as they are.
            UserQueryEntity filter = sync.getSnowObject().getUserQueryEntity();
            String userQuery = filter != null
                ? filter.getUserQuery()
                : null;
            // A null filter entity, a null query and a blank query such as "  " all count as no
            // filter.
            boolean hasFilter = userQuery != null && !userQuery.isBlank();
            // This log and the next one only report; either, both or neither may fire, and neither
            // decides anything.
            if (!hasFilter) {
                logger.debug("Not disabling checkRecordsMatchingQuery for sync id={}, name={}: table '{}' has no filter defined.",
                    sync.getId(), sync.getName(), sync.getSnowObject().getName());
            }
            if (recordsCanBeUpdated) {
                logger.debug("Not disabling checkRecordsMatchingQuery for sync id={}, name={}: table '{}' has sys_updated_on and incremental column is not sys_created_on.",
                    sync.getId(), sync.getName(), sync.getSnowObject().getName());
            }

            // Example: the filter is "active=true" and recordsCanBeUpdated is false, so the policy
            // is consulted; with no filter, or when records can be updated, the sync is left as it
            // is.
            if (hasFilter && !recordsCanBeUpdated) {
                // recordsCanBeUpdated is always false at this point, so only the user query can
                // change the policy's answer here.
                if (CheckRecordsMatchingQueryPolicy.shouldDisable(recordsCanBeUpdated, userQuery)) {
                    logger.info("Disabling checkRecordsMatchingQuery for sync id={}, name={}: table '{}' has no sys_updated_on column, "
                        + "is write-once or incremental column is sys_created_on.", sync.getId(), sync.getName(), sync.getSnowObject().getName());
                    // Only the loaded entity is changed; nothing is saved explicitly in this
                    // method.
                    sync.setCheckRecordsMatchingQuery(false);
                } else {
                    logger.info("Not disabling checkRecordsMatchingQuery for sync id={}, name={}: table '{}' has no sys_updated_on column, "
                        + "is write-once or incremental column is sys_created_on but the records can stop matching the filter without being updated.",
                        sync.getId(), sync.getName(), sync.getSnowObject().getName());
                }
            }
        }
    }

    @Override
    public String getIsFinishedPropertyKey() {
        return IS_FINISHED_PROPERTY_KEY;
    }

    /**
     * Unlike the other steps in this package, which use AFTER_PROPERTIES_LOADED, this step runs at
     * AFTER_START.
     */
    @Override
    public BackwardsCompatibilityExecutionPoint getExecutionPoint() {
        return BackwardsCompatibilityExecutionPoint.AFTER_START;
    }
}
