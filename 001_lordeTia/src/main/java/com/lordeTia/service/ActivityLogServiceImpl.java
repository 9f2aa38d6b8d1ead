/*
 * Reads, writes, updates and prunes the activity logs of synchronizations, using two DAOs (one
 * over log entities, one over a log view entity) and named JPA queries. The filtered lookups for
 * one sync first prepare the caller's filter, adding a finished-only restriction, a newest-first
 * default order and the sync reference, and then let the view DAO run it. Cleanup has two steps:
 * prepareDeleteByLogsOlderThanLastSuccessfulOrWarning picks, per sync, the log whose start date
 * bounds the deletion, and deleteOldActivityLogs then removes older logs and their data storage
 * rows in batches. Cleanup queries and deletes run in separate short transactions through
 * TransactionalCallbackExecutor, not in the method's own transaction.
 */
package com.lordeTia.service;

import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.dao.ActivityLogDao;
import com.lordeTia.dao.ActivityLogViewDao;
import com.lordeTia.dao.filter.Condition;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.SynchronizationFilterHelper;
import com.lordeTia.dao.filter.SynchronizationsFilter;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogViewEntity;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.activity.DataStorageEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.DataStorageIds;
import com.lordeTia.dto.LogToKeep;
import com.lordeTia.dto.LogToKeepList;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("activityLogService")
@Transactional
public class ActivityLogServiceImpl implements ActivityLogService {

    public static final Logger logger = LoggerFactory.getLogger(ActivityLogServiceImpl.class);
    /**
     * Pattern for log(): the log id fills the first placeholder and the message the second.
     */
    private static final String LOG_MESSAGE = "activityLog_id={}, {}";

    @Autowired
    private ActivityLogDao activityLogDao;

    @Autowired
    private ActivityLogViewDao activityLogViewDao;

    /**
     * Row limit passed to findLastFails; it is 5 when the property is not set.
     */
    @Value("${lordeTia.dashboard.synchronizationsListsSize:5}")
    private Integer sizeOfFailedSynchronizations;

    /**
     * Runs callbacks in their own transactions; the cleanup methods use it so that each select and
     * each delete batch is committed on its own.
     */
    @Autowired
    private TransactionalCallbackExecutor transactionalCallbackExecutor;

    /**
     * Changes the passed filter through the preprocessor, then returns one page of finished view
     * rows of the given sync.
     */
    @Override
    @Transactional(readOnly = true)
    public Page<ActivityLogViewEntity> getFinishedActivityLogs(Long syncId, SynchronizationsFilter filter) {
        getFinishedActivityLogsPreProcessor(syncId, filter);
        return activityLogViewDao.findByFilter(filter);
    }

    @Override
    public List<ActivityLogViewEntity> getFinishedActivityLogsList(Long syncId, SynchronizationsFilter filter) {
        getFinishedActivityLogsPreProcessor(syncId, filter);
        return activityLogViewDao.findListByFilter(filter);
    }

    /**
     * Both finished-log lookups by sync share this step, and it changes the filter in place, so a
     * reused filter keeps the finished-only restriction, the order and the sync reference. A null
     * syncId or filter fails the assertions with IllegalArgumentException.
     */
    private void getFinishedActivityLogsPreProcessor(Long syncId, SynchronizationsFilter filter) {
        Assert.notNull(syncId, "Synchronization ID cannot be null.");
        Assert.notNull(filter, "Filter cannot be null.");
        SynchronizationFilterHelper.ensureFilterByFinishedActivityLogs(filter);
        // Default order is newest first: startDate descending, with id descending breaking ties
        // between equal start dates. An order the caller has already set is kept, together with
        // its ascending flags.
        if (filter.getOrderBy() == null) {
            filter.setOrderBy(new String[]{"startDate", "id"});
            filter.setAscending(new Boolean[]{false, false});
        }
        // getReference gives a proxy for the sync id without loading the row, which is enough for
        // the filter to match on the synchronization; the id is not looked up at this point.
        EntityManager em = activityLogViewDao.getEntityManager();
        filter.setSynchronization(em.getReference(SynchronizationEntity.class, syncId));
    }

    @Override
    @Transactional(readOnly = true)
    public Page<ActivityLogViewEntity> getActivityLogs(LordeTiaFilter filter) {
        Assert.notNull(filter, "Filter cannot be null.");
        return activityLogViewDao.findByFilter(filter);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ActivityLogViewEntity> getActivityLogsList(LordeTiaFilter filter) {
        Assert.notNull(filter, "Filter cannot be null.");
        return activityLogViewDao.findListByFilter(filter);
    }

    /**
     * Unlike the overload that takes a sync id, this adds no default order and no sync
     * restriction, and it loads the synchronization details of each returned row.
     */
    @Override
    @Transactional(readOnly = true)
    public Page<ActivityLogViewEntity> getFinishedActivityLogs(LordeTiaFilter filter) {
        Assert.notNull(filter, "Filter cannot be null.");
        SynchronizationFilterHelper.ensureFilterByFinishedActivityLogs(filter);
        return findByFilterWithSyncDetails(filter);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ActivityLogEntity> getLastSuccessfulOrWarningLogsForSynchronizations(List<Long> syncIds) {
        Assert.notNull(syncIds, "Synchronization IDs cannot be null.");

        logger.debug("[SyncId={}], Getting last activity log from sync", syncIds);
        return getLastSuccessfulOrWarningLogsForSynchronizationsInternal(syncIds);
    }

    @Override
    @Transactional(readOnly = true)
    public ActivityLogEntity getLastSuccessfulOrWarningLogForSynchronization(Long syncId) {
        Assert.notNull(syncId, "Synchronization ID cannot be null.");

        // Reuses the list query with one id and takes its first element, so the result follows the
        // query's own order; an empty list gives null.
        List<ActivityLogEntity> list = getLastSuccessfulOrWarningLogsForSynchronizationsInternal(Collections.singletonList(syncId));
        return list.isEmpty() ? null : list.getFirst();
    }

    @Override
    @Transactional(readOnly = true)
    public ActivityLogEntity getLastLogForSynchronization(SynchronizationEntity synchronization) {
        Assert.notNull(synchronization, "Synchronization must not be null");
        // Binds the entity's id as synId; the long overload below runs the same named query
        // without the null assertion.
        Map<String, Object> params = Map.of("synId", synchronization.getEntityId());
        return activityLogDao.findSingleResultOrNullByQuery("ActivityLogEntity.findLogsBySynId", params);
    }

    @Override
    @Transactional(readOnly = true)
    public ActivityLogEntity getLastLogForSynchronization(long synchronizationId) {
        Map<String, Object> params = Map.of("synId", synchronizationId);
        return activityLogDao.findSingleResultOrNullByQuery("ActivityLogEntity.findLogsBySynId", params);
    }

    @Override
    public Date getMaxEndDate() {
        // Expects a single Date row from the named query; NoResultException is turned into null,
        // so no matching row gives null instead of an exception.
        TypedQuery<Date> query = activityLogDao.getEntityManager().createNamedQuery("ActivityLogEntity.findAllOrderByEndDate", Date.class);
        try {
            return query.getSingleResult();
        }
        catch (NoResultException e) {
            return null;
        }
    }

    @Override
    public ActivityLogEntity getLastFinishedLogForSync(Long syncId) {
        // setMaxResults(1) keeps only the first row in the query's own order; an empty result
        // gives null.
        Query query = activityLogDao.getEntityManager().createNamedQuery("ActivityLogEntity.findLastFinishedForSync");
        query.setParameter("syncId", syncId);
        query.setMaxResults(1);
        List<ActivityLogEntity> logs = query.getResultList();
        if (logs.isEmpty()) {
            return null;
        }
        return logs.getFirst();
    }

    @Override
    @Transactional(readOnly = true)
    public Long getCountOfSynchronizationActivityLogs(SynchronizationEntity synchronization) {
        Assert.notNull(synchronization, "Synchronization cannot be null.");
        logger.debug("[SyncId={}], Counting activity logs of sync", synchronization.getEntityId());
        return activityLogDao.getCountOfSynchronizationLogs(synchronization.getEntityId());
    }

    @Override
    public ActivityLogEntity getActivityLog(Long logId) {
        Assert.notNull(logId, "Synchronization cannot be null.");
        // Debug output reads "activityLog_id=<id>, Getting activity log".
        log("Getting activity log", logId);
        return activityLogDao.findById(logId);
    }

    @Override
    public void persistNewLog(ActivityLogEntity log) {
        Assert.notNull(log, "Activity log cannot be null.");
        // Only entities without an id are accepted, so a log that is already saved fails with
        // IllegalArgumentException; persist below skips this check.
        Assert.isTrue(log.getEntityId() == null, "A new activity log expected.");
        activityLogDao.persist(log);
    }

    @Override
    public void persist(ActivityLogEntity log) {
        Assert.notNull(log, "Activity log cannot be null.");
        activityLogDao.persist(log);
    }

    /**
     * Replaces the injected DAO; every later call on this instance uses the new one.
     */
    public void setActivityLogDao(ActivityLogDao activityLogDao) {
        this.activityLogDao = activityLogDao;
    }

    private static void log(String message, Long logId) {
        logger.debug(LOG_MESSAGE, logId, message);
    }


    /**
     * Finds the last failed logs, limited to the configured dashboard list size.
     *
     * @return list of failed logs
     */
    @Override
    public List<ActivityLogEntity> findLastFails() {
        return activityLogDao.findLastFails(sizeOfFailedSynchronizations);
    }

    @Override
    @Transactional(readOnly = true)
    public ActivityLogViewEntity findLastFinishedActivityLog(Long syncId) {
        // A PageInfo of (1, 1) caps the list at one log, which is the newest by the default order;
        // when the sync has no finished log, the method returns null.
        List<ActivityLogViewEntity> logs = getFinishedActivityLogsList(syncId, new SynchronizationsFilter(new PageInfo(1, 1)));
        ActivityLogViewEntity activityLog = null;
        if (logs.size() == 1) {
            activityLog = logs.getFirst();
        }
        return activityLog;
    }

    @Override
    @Transactional(readOnly = true)
    public ActivityLogEntity findLastSuccessfulOrWarningFullBackupActivityLog(Long syncId) {
        // Which full backup log counts as the last one is decided by the named query; null comes
        // back when the query finds none.
        Assert.notNull(syncId, "Synchronization ID cannot be null.");

        logger.debug("[SyncId={}], Getting last full backup activity log.", syncId);
        Map<String, Object> params = Map.of("syncId", syncId);
        return activityLogDao.findSingleResultOrNullByQuery("ActivityLogEntity.findLastSuccessfulOrWarningLogsFullBackupBySyncId", params);
    }

    @Override
    @Transactional(readOnly = true)
    public LastTwoLogs getLastTwoLogs(Long syncId) {
        // A page size of 2 keeps at most the two newest finished logs, enough for the current and
        // the previous run.
        PageInfo pageInfo = new PageInfo(1, 2);
        SynchronizationsFilter filter = new SynchronizationsFilter(pageInfo);

        // A group with one OR condition restricts the rows to the SYNCHRONIZATION activity type.
        Condition c = SynchronizationFilterHelper.createNewActivityTypeConditionItem(ActivityType.SYNCHRONIZATION);
        ConditionGroup cg = SynchronizationFilterHelper.createNewGroup(ConditionGroup.ConditionGroupOperator.OR, c);
        filter.setFilterConditions(cg);

        // The preprocessor adds the finished-only restriction, the newest-first order and the sync
        // reference to this filter.
        List<ActivityLogViewEntity> finishedActivityLogs = getFinishedActivityLogsList(syncId, filter);

        // No rows gives null; with only one row the previous log stays null.
        if (finishedActivityLogs.isEmpty()) {
            return null;
        }

        ActivityLogEntity lastLog = null;
        ActivityLogEntity previousLog = null;

        ActivityLogViewEntity lastLogViewEntity = finishedActivityLogs.get(0);
        if (lastLogViewEntity != null) {
            // View rows are reloaded as full ActivityLogEntity objects by id, which costs one
            // extra query per row through getActivityLog.
            lastLog = getActivityLog(lastLogViewEntity.getEntityId());
        }

        if (finishedActivityLogs.size() == 2) {
            ActivityLogViewEntity previousLogViewEntity = finishedActivityLogs.get(1);
            if (previousLogViewEntity != null) {
                previousLog = getActivityLog(previousLogViewEntity.getEntityId());
            }
        }

        return new LastTwoLogs(lastLog, previousLog);
    }


    /**
     * Finds the log to keep when deleting old activity logs.
     * <p>
     * If a successful or warning log to keep exists, the first log not to delete is used; otherwise the last
     * successful or warning old log, or, failing that, the last failed log.
     *
     * @param syncId       Id of the synchronization, used in query
     * @param maxStartDate max startDate, used in query
     * @return log to keep
     */
    @Override
    @Transactional(readOnly = true)
    public LogToKeep prepareDeleteByLogsOlderThanLastSuccessfulOrWarning(Long syncId, Date maxStartDate) {
        // Each lookup runs in its own read-only transaction through the executor. The first query
        // only decides which branch to take; its own result is not returned.
        LogToKeep successOrWarnToKeep = transactionalCallbackExecutor.queryInReadOnlyTransaction(() -> queryLastLog(
                "ActivityLogEntity.findSuccessfulOrWarningLogNotToDelete", syncId, maxStartDate));

        LogToKeep logToKeep;
        if (successOrWarnToKeep != null) {
            // Even though a log to keep was found, the returned value comes from this second query
            // and is null if it matches nothing.
            logToKeep = transactionalCallbackExecutor.queryInReadOnlyTransaction(() -> queryLastLog(
                    "ActivityLogEntity.findFirstLogNotToDelete", syncId, maxStartDate));
        } else {
            LogToKeep lastSuccessfulOrWarningLogBeforeMaxDate = transactionalCallbackExecutor.queryInReadOnlyTransaction(() -> queryLastLog(
                    "ActivityLogEntity.findSuccessfulOrWarningOldLog", syncId, maxStartDate));

            if (lastSuccessfulOrWarningLogBeforeMaxDate != null) {
                logToKeep = lastSuccessfulOrWarningLogBeforeMaxDate;
            } else {
                // Last fallback: this query binds only syncId and no start date, so the failed log
                // it finds is not limited by maxStartDate.
                logToKeep = transactionalCallbackExecutor.queryInReadOnlyTransaction(() -> {
                    TypedQuery<LogToKeep> query = activityLogDao.getEntityManager().createNamedQuery("ActivityLogEntity.findLastFailedLog", LogToKeep.class);
                    query.setParameter("syncId", syncId);
                    return querySingleLogToKeep(query);
                });
            }
        }
        return logToKeep;
    }

    /**
     * All three date-bound queries use the same parameter names, with maxStartDate bound as
     * startDate.
     */
    private LogToKeep queryLastLog(String queryName, Long syncId, Date maxStartDate) {
        TypedQuery<LogToKeep> query = activityLogDao.getEntityManager()
                .createNamedQuery(queryName, LogToKeep.class);
        query.setParameter("syncId", syncId);
        query.setParameter("startDate", maxStartDate);
        return querySingleLogToKeep(query);
    }

    /**
     * Fetches at most one row from offset 0 and returns it; a null or empty list gives null.
     */
    private LogToKeep querySingleLogToKeep(TypedQuery<LogToKeep> query) {
        query.setFirstResult(0);
        query.setMaxResults(1);
        List<LogToKeep> resultList = query.getResultList();
        if (resultList != null && !resultList.isEmpty()) {
            return resultList.getFirst();
        }
        return null;
    }


    /**
     * deletes activity logs older than the one specified by the logToKeep list.
     * @param deleteBy object which guides the delete mechanism
     * @param batchSize number of logs deleted per batch, capped at 1000
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public void deleteOldActivityLogs(LogToKeepList deleteBy, int batchSize) {
        // Each entry is handled on its own, and its syncId and startDate choose the older logs to
        // delete. Propagation.NEVER makes the call fail inside a running transaction, so every
        // step below commits separately and a failure leaves earlier batches deleted.
        for (LogToKeep logToKeep : deleteBy) {
            final EntityManager entityManager = activityLogDao.getEntityManager();

            // A non-positive or oversized batch size falls back to the cap: 0 becomes 1000, 500
            // stays 500, 5000 becomes 1000.
            final int maxBatchSize = 1000;
            // limits the query results and sets the initial capacity of the ID buffers
            final int batchSizeToUse = batchSize > 0 && batchSize <= maxBatchSize ? batchSize : maxBatchSize;

            logger.info("Deleting old activity logs. Batch size={}.", batchSizeToUse);
            int batchNbr = 1;

            List<Long> logIds = new ArrayList<>(batchSizeToUse);
            // Each selected row carries two data storage ids, an activity one and a resume one, so
            // this buffer is twice the batch size.
            List<Long> dsIds = new ArrayList<>(2 * batchSizeToUse);

            int resultSize;
            // Deleted rows no longer match the select, so each pass takes the next batch, until a
            // select returns nothing. That last pass still calls the deletes with empty lists.
            do {
                logger.info("Deleting logs of sync_id={}. Batch #{}.", logToKeep.getSyncId(), batchNbr);
                TypedQuery<DataStorageIds> idsQuery = entityManager.createNamedQuery("ActivityLogEntity.selectOlderLogs", DataStorageIds.class);
                idsQuery.setParameter("syncId", logToKeep.getSyncId());
                idsQuery.setParameter("startDate", logToKeep.getStartDate());
                idsQuery.setMaxResults(batchSizeToUse);
                // get IDs, clear buffers and prepare IDs to delete
                logIds.clear();
                dsIds.clear();
                // The select runs in its own read-only transaction and yields at most
                // batchSizeToUse rows.
                List<DataStorageIds> resultList = transactionalCallbackExecutor.queryInReadOnlyTransaction(idsQuery::getResultList);
                for (DataStorageIds id : resultList) {
                    logIds.add(id.getId());
                    dsIds.add(id.getActivityId());
                    dsIds.add(id.getResumeId());
                }
                // an empty batch ends the loop
                resultSize = resultList.size();

                // The log rows are deleted first in one transaction, then their data storage rows
                // in one or more further transactions.
                transactionalCallbackExecutor.runInTransaction(() -> this.activityLogDao.deleteByIds(logIds, ActivityLogEntity.class));
                // data storage IDs exceeding the batch size are deleted in smaller chunks
                if (dsIds.size() > batchSizeToUse) {
                    // For example, with a batch of 1000 full rows there are 2000 data storage ids,
                    // more than 1000, so they are split by CollectionUtils.split and each
                    // non-empty chunk is deleted in its own transaction.
                    CollectionUtils.split(dsIds)
                            .stream()
                            .filter(it -> !it.isEmpty())
                            .forEach(it -> transactionalCallbackExecutor.runInTransaction(() -> activityLogDao.deleteByIds(it, DataStorageEntity.class)));
                } else {
                    transactionalCallbackExecutor.runInTransaction(() -> activityLogDao.deleteByIds(dsIds, DataStorageEntity.class));
                }

                // The counts are the ids collected in this pass, not the rows the deletes
                // reported.
                logger.info("Deleted: {} dataStorages, {} logs.", dsIds.size(), logIds.size());
                batchNbr++;
            } while (resultSize > 0);
        }
    }

    /**
     * Deletes activity logs whose synchronization no longer exists, in batches, each in its own transaction.
     */
    @Override
    public void deleteAllActivityLogsOfDeletedSync() {
        logger.info("Cleaning up orphaned activity log entities.");
        // deleteInBatches gets the executor as its runner, so each batch of the named delete runs
        // in its own transaction; the total it returns is logged.
        long orphanedActivityLogsDeletedCount = activityLogDao.deleteInBatches("ActivityLogEntity.deleteOrphanedWithinIdBoundary", it -> transactionalCallbackExecutor.runInTransaction(it));
        logger.info("Cleaned up orphaned activity log entities: {}.", orphanedActivityLogsDeletedCount);
    }

    @Override
    @Transactional
    public void updateChangeableFields(ActivityLogEntity log) {
        // A bulk JPQL update on the log's id rather than a merge, so only the parameters bound
        // below are written. executeUpdate does not refresh entities already loaded in the
        // persistence context, and a null log throws NullPointerException.
        Query query = activityLogDao.getEntityManager().createNamedQuery("ActivityLogEntity.updateChangeableFields");

        query.setParameter("id", log.getEntityId());
        query.setParameter("endDate", log.getEndDate());
        // The latestDateCovered column takes the raw next incremental start date of the entity.
        query.setParameter("latestDateCovered", log.getNextIncrementalStartDateRaw());
        query.setParameter("latestDateCoveredFromAggregate", log.getLatestDateCoveredFromAggregate());
        query.setParameter("status", log.getStatus());
        query.setParameter("migrationStatus", log.getMigrationStatus());
        query.setParameter("insertedCount", log.getInsertedCount());
        query.setParameter("updatedCount", log.getUpdatedCount());
        query.setParameter("deletedCount", log.getDeletedCount());
        query.setParameter("totalToInsert", log.getTotalToInsert());
        query.setParameter("totalToUpdate", log.getTotalToUpdate());
        query.setParameter("totalToDelete", log.getTotalToDelete());
        query.setParameter("totalKeysForDiff", log.getTotalKeysForDiff());
        query.setParameter("keysForDiffDownloaded", log.getKeysForDiffDownloaded());
        query.setParameter("cancelRequested", log.getCancelRequested());
        query.setParameter("metaDataChange", log.getMetaDataChange());
        query.setParameter("backupType", log.getBackupType());
        query.setParameter("recordsCounted", log.getRecordsCounted());
        query.setParameter("mirrorDbCount", log.getMirrorDbCount());
        query.setParameter("serviceNowCount", log.getServiceNowCount());
        query.setParameter("newestEntryDate", log.getNewestEntryDate());
        query.setParameter("schedulerId", log.getSchedulerId());

        query.executeUpdate();
    }

    @Override
    @Transactional(readOnly = true)
    public PreviousAndNextLogId getPreviousAndNextLogId(Long syncId, Long logId) {
        // Two queries in a fixed order: result[0] is filled from findPreviousId and result[1] from
        // findNextId.
        String[] queries = { "ActivityLogEntity.findPreviousId", "ActivityLogEntity.findNextId" };
        Long[] result = new Long[queries.length];
        for (int i = 0; i < queries.length; i++) {
            TypedQuery<Long> query = activityLogDao.getEntityManager().createNamedQuery(queries[i], Long.class);
            query.setMaxResults(1);
            query.setParameter("syncId", syncId);
            query.setParameter("logId", logId);
            List<Long> resultList = query.getResultList();
            // Only the first row of each query counts; no row leaves that slot null.
            result[i] = !resultList.isEmpty() ? resultList.getFirst() : null;
        }

        return new PreviousAndNextLogId(result[0], result[1]);
    }

    /**
     * Runs the filter, then calls loadDetails on each non-null synchronization of the page's rows
     * before returning the page.
     */
    private Page<ActivityLogViewEntity> findByFilterWithSyncDetails(LordeTiaFilter filter) {
        Page<ActivityLogViewEntity> page = activityLogViewDao.findByFilter(filter);
        page.getItems().stream()
                .map(ActivityLogViewEntity::getSynchronization)
                .filter(Objects::nonNull)
                .forEach(SynchronizationEntity::loadDetails);
        return page;
    }

    private List<ActivityLogEntity> getLastSuccessfulOrWarningLogsForSynchronizationsInternal(List<Long> syncIds) {
        // Map.of rejects null values; the public callers assert syncIds is not null before they
        // get here.
        Map<String, Object> params = Map.of("syncIds", syncIds);
        return activityLogDao.find("ActivityLogEntity.findSuccessfulOrWarningLogsBySyncIds", params);
    }
}
