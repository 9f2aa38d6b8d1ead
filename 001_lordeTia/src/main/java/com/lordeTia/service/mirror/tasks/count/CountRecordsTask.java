/*
 * Estimates how many records a mirror job will insert, update and delete, and finds the latest
 * update date in the source. beforeExecute puts a fresh TableCounts into the task context.
 * executeCounts is then called with a source/target pair and adds that pair's ACL-check flag,
 * latest date and deletion totals to the same TableCounts. afterExecute reads those totals, writes
 * them to the activity log, adds counts carried over from the last synchronization, saves the log
 * and sets the phase result. Per-table aggregate counting runs only when the aggregate plugin is
 * available and the sync is not an incremental view. In the other cases afterExecute marks the
 * totals unknown and logs a warning, or fetches a single total for the view.
 */
package com.lordeTia.service.mirror.tasks.count;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.dataProvider.attachments.AttachmentCounterCache;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.SourceAndTargetAwareBaseMirrorTask;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeletingStrategy;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.lang.NumberUtils;

import java.util.Date;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This task counts how many rows will be deleted, inserted and updated during synchronization. This task requires that the AggregatePlugin
 * is available on ServiceNow side.
 * <p>
 * It is disabled in diff sync mode.
 */
@Component
public class CountRecordsTask extends AbstractCountRecordsTask {

    public static final String INCREMENTAL_LOAD_VIEW_CANNOT_FIND_OUT_COUNTS_WARNING_MESSAGE = "Cannot find out a number of records to insert, update and delete because synchronization synchronizes a view incrementally.";

    public static final String INCREMENTAL_LOAD_VIEW_WITHOUT_AGGREGATE_PLUGIN_WARNING_MESSAGE = "Cannot find out a number of records to insert, update and delete. Aggregate Plugin is not activated in ServiceNow.";

    /**
     * Key that holds the run's TableCounts in the task context. It is qualified with the class
     * name to keep it apart from other keys stored in the same context.
     */
    private static final String TABLE_COUNTS_CTX_KEY = CountRecordsTask.class.getName() + ".tableCounts";

    @Autowired
    private AttachmentCounterCache attachmentCounterCache;

    @Override
    protected boolean beforeExecute(final MirrorJobData jobData, final SourceAndTargetAwareBaseMirrorTask.SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        // If the parent's checks reject the run, no TableCounts is stored and the task does not
        // proceed.
        if (!super.beforeExecute(jobData, sourceAndMigrationTaskCtx)) {
            return false;
        }
        // This must happen before any executeCounts or afterExecute call. Both read the value back
        // through getTableCounts, and would get null and fail on field access if nothing had been
        // stored.
        sourceAndMigrationTaskCtx.put(TABLE_COUNTS_CTX_KEY, new TableCounts());
        return true;
    }

    @Override
    protected void executeCounts(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget, final SourceAndTargetAwareBaseMirrorTask.SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        final TableCounts tableCounts = getTableCounts(sourceAndMigrationTaskCtx);
        // The counting runs inside the attachment-counter capture, so the keys and counting
        // algorithm gathered while it runs can be stored on jobData afterwards.
        final AttachmentCounterCache.Capture capture = attachmentCounterCache.capture(jobData, () -> executeCountsInternal(jobData, sourceAndTarget, tableCounts));
        jobData.setAllTableToMirrorKeysCache(capture.getKeys());
        jobData.setNonEmptyQueryCountingAlgorithm(capture.getAlgorithm());
    }

    protected void executeCountsInternal(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget, final TableCounts tableCounts) {
        // Without the aggregate plugin, or for an incrementally synced view, no table is counted
        // here. afterExecute deals with those cases on its own.
        if (!jobData.isAggregatePluginAvailable() || jobData.getSync().isIncrementalView()) {
            return;
        }
        final ActivityLogEntity log = jobData.getActivityLog();
        final Date since = jobData.getSynchronizeFromDate();

        final SynchronizationTable sncTable = sourceAndTarget.getSynchronizationTable();
        final String sncTableName = sncTable.getName();
        final AggregateResponse updatedCountAndMaxDate;
        // With no start date, or with truncate deletes, the whole table is loaded again. Its full
        // count therefore goes to inserts and is checked against the clean-and-sync size limit.
        // Otherwise only records changed since the date are counted, as updates. For example, with
        // since null and a count of 1,200, totalToInsert grows by 1,200.
        if (since == null || jobData.getMirrorJobSync().getDeleteType() == DeleteType.TRUNCATE) {
            log("Getting %s table total %s count", sncTableName, SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()));
            updatedCountAndMaxDate = getUpdatedCountAndMaxDate(jobData, sncTable, null);
            log.addToTotalToInsert(updatedCountAndMaxDate.getCount());
            jobData.getTableSizeLimitForCleanAndSync().enforce(sncTableName, updatedCountAndMaxDate.getCount());
        } else {
            log("Getting count of upserted %s from table %s since %s", SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()), sncTableName, since);
            updatedCountAndMaxDate = getUpdatedCountAndMaxDate(jobData, sncTable, since);
            log.addToTotalToUpdate(updatedCountAndMaxDate.getCount());
        }
        // The ACL flag is merged across tables, and the latest update date seen so far across all
        // tables is kept.
        tableCounts.addAclCheck(updatedCountAndMaxDate.getAclCheck());
        tableCounts.maxDate = DateUtils.max(tableCounts.maxDate, updatedCountAndMaxDate.getMaxAsDate());
        interruptionChecker.check();

        // Deletions are counted only when the sync has a start date. The deleting strategy is
        // looked up by the configured delete type.
        if (since != null) {
            final DeletedCount deletedCount = strategy.find(
                    jobData.getMirrorJobSync().getDeleteType(),
                    DeletingStrategy.class
            ).getDeletedCount(jobData, sourceAndTarget);

            // Both totals start as null, so they are summed across tables with nullSafeLongAdd.
            tableCounts.deletedTotal = NumberUtils.nullSafeLongAdd(tableCounts.deletedTotal, deletedCount.getTotal());
            tableCounts.deletedFromArchive = NumberUtils.nullSafeLongAdd(tableCounts.deletedFromArchive, deletedCount.getDeletedCountFromSysArchiveLog());
            interruptionChecker.check();
        }
    }

    @Override
    protected void afterExecute(final MirrorJobData jobData, final SourceAndTargetAwareBaseMirrorTask.SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        final TableCounts tableCounts = getTableCounts(sourceAndMigrationTaskCtx);
        final ActivityLogEntity log = jobData.getActivityLog();
        final Date since = jobData.getSynchronizeFromDate();
        // Deletions already known from the job's metadata counts. They are reported in every
        // branch below.
        final long updateMetadataDeletedCount = jobData.getMirrorJobCounts().getUpdateMetadataDeletedCount();

        if (jobData.isAggregatePluginAvailable() && !jobData.getSync().isIncrementalView()) {
            jobData.setAclCheckRequiredInServiceNow(tableCounts.aclCheck);
            setAndVerifyMaxSysUpdatedOnFromAggregate(tableCounts.maxDate, jobData);
            log("%,d %s will be upserted", log.getTotalToUpsert(), SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()));

            if (since != null) {
                log.setDeletedCount(updateMetadataDeletedCount);
                // The total to delete is the metadata deletions plus the strategy-counted
                // deletions. For example, 10 + 40 gives 50.
                log.setTotalToDelete(NumberUtils.nullSafeLongAdd(updateMetadataDeletedCount, tableCounts.deletedTotal));
                log.setTotalToDeleteFromArchive(tableCounts.deletedFromArchive);
                log("About %,d %s will be deleted", log.getTotalToDelete(), SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()));
            } else if (updateMetadataDeletedCount > 0) {
                log.setDeletedCount(updateMetadataDeletedCount);
                log.setTotalToDelete(updateMetadataDeletedCount);
                log("About %,d %s will be deleted", log.getTotalToDelete(), SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()));
            }
        } else if (jobData.isAggregatePluginAvailable() && jobData.getSync().isIncrementalView()) {
            final SynchronizationTable sncTable = jobData.getSncTable().getMainTable();
            final String sncTableName = sncTable.getName();
            log.setTotalsToUnknownCount();
            log.setDeletedCount(updateMetadataDeletedCount);
            // With a start date and a non-truncate delete type, the changes since that date cannot
            // be counted for a view, so only a warning is logged. Otherwise the whole view
            // matching the user query is counted as inserts, with zero updates.
            if (since != null && jobData.getMirrorJobSync().getDeleteType() != DeleteType.TRUNCATE) {
                taskLogger.logWarning(INCREMENTAL_LOAD_VIEW_CANNOT_FIND_OUT_COUNTS_WARNING_MESSAGE, getClass());
            } else {
                log("Getting %s view total %s count", sncTableName, SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()));
                // The null argument takes the place of the since-date, as in the full-count call
                // in executeCountsInternal.
                final long count = getDataProvider(jobData).getUpdatedCount(
                        jobData.getSync().getMirrorDbPriorityId(),
                        sncTableName,
                        jobData.getEncodedQuery().getUserQuery(),
                        null,
                        sncTable.getSysColumns(),
                        sncTable.getTableInfo()
                );
                log.addToTotalToInsert(count);
                log.setTotalToUpdate(0L);
                log.setTotalToDelete(updateMetadataDeletedCount);
                log("%,d %s will be inserted", log.getTotalToInsert(), SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()));
            }

            // The latest date comes from getMaxDateForIncrementalView, because TableCounts.maxDate
            // is not filled for views.
            final Date maxDate = getMaxDateForIncrementalView(jobData, since);
            setAndVerifyMaxSysUpdatedOnFromAggregate(maxDate, jobData);
        } else {
            // No aggregate plugin: nothing can be counted, so the totals stay unknown.
            log.setTotalsToUnknownCount();
            log.setDeletedCount(updateMetadataDeletedCount);
            taskLogger.logWarning(INCREMENTAL_LOAD_VIEW_WITHOUT_AGGREGATE_PLUGIN_WARNING_MESSAGE, getClass());
        }
        // Counts from the last run are added after the totals are set. The log is saved after
        // that, and the phase result uses the latest date stored by
        // setAndVerifyMaxSysUpdatedOnFromAggregate.
        processInitialCounts(jobData);
        getActivityLogService().updateChangeableFields(jobData.getActivityLog());
        setPhaseResult(jobData, log, jobData.getMaxSysUpdatedOnFromAggregate());
    }

    private void processInitialCounts(final MirrorJobData jobData) {
        final ActivityLogEntity currentLog = jobData.getActivityLog();
        final Counts initialCounts = jobData.getMirrorJobCounts().getInitialCounts();
        // Carried-over counts are added only when the last synchronization left a nonzero total.
        if (initialCounts.getTotalCount() > 0) {
            log("Adding count from the last synchronization.");
            currentLog.setInsertedCount(NumberUtils.nullSafeLongAdd(currentLog.getInsertedCount(), initialCounts.getInsertedCount()));
            currentLog.setUpdatedCount(NumberUtils.nullSafeLongAdd(currentLog.getUpdatedCount(), initialCounts.getUpdatedCount()));
            currentLog.setDeletedCount(NumberUtils.nullSafeLongAdd(currentLog.getDeletedCount(), initialCounts.getDeletedCount()));
        }
    }

    private static TableCounts getTableCounts(final SourceAndTargetAwareBaseMirrorTask.SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        return (TableCounts) sourceAndMigrationTaskCtx.get(TABLE_COUNTS_CTX_KEY);
    }

    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType sncObjectType, final MirrorTask.IsDiffSync isDiffSync, final DatabaseType mirrorDbType, final SyncStart syncStart, final Long mirrorDbId) {
        // The task runs only for non-diff syncs, and not in the display-values or
        // consistency-check start modes.
        return isDiffSync == MirrorTask.IsDiffSync.NO && syncStart.getMode() != SyncStart.Mode.DISPLAY_VALUES && syncStart.getMode() != SyncStart.Mode.CONSISTENCY_CHECK;
    }

    /**
     * Accumulator for one run. It is stored in the task context and shared by every executeCounts
     * call and by afterExecute.
     */
    protected final static class TableCounts {
        private Date maxDate;
        private Optional<Boolean> aclCheck = Optional.empty();
        private Long deletedTotal;
        private Long deletedFromArchive;

        private void addAclCheck(final Optional<Boolean> sourceAclCheck) {
            if (sourceAclCheck != null && sourceAclCheck.isPresent()) {
                // The flag becomes true once any table reports true. A null or empty response
                // leaves it unchanged. For example, empty then false gives false, then true gives
                // true, then false keeps true.
                aclCheck = Optional.of(aclCheck.orElse(false) || sourceAclCheck.get());
            }
        }
    }
}
