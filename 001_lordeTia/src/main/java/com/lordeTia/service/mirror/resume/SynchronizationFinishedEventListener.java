/*
 * Removes resume data after a synchronization finishes, provided the job data carries a sync id
 * and an activity log with an id. The current log's resume data goes first, unless that log
 * failed. Then the earlier logs returned for the sync with limit 3 are cleaned, the current log
 * excluded. Any exception is logged as a warning and not rethrown.
 */
package com.lordeTia.service.mirror.resume;

import com.lordeTia.dao.ActivityLogDao;
import com.lordeTia.dao.DataStorageDao;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.DataStorageEntity;
import com.lordeTia.dto.LogIdAndResumeId;
import com.lordeTia.system.events.SynchronizationFinishedEvent;
import com.lordeTia.util.spring.transactions.TransactionalCallbackExecutor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class SynchronizationFinishedEventListener implements ApplicationListener<SynchronizationFinishedEvent> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ActivityLogDao activityLogDao;
    private final DataStorageDao dataStorageDao;
    private final TransactionalCallbackExecutor transactionalCallbackExecutor;

    public SynchronizationFinishedEventListener(ActivityLogDao activityLogDao, DataStorageDao dataStorageDao, TransactionalCallbackExecutor transactionalCallbackExecutor) {
        this.activityLogDao = activityLogDao;
        this.dataStorageDao = dataStorageDao;
        this.transactionalCallbackExecutor = transactionalCallbackExecutor;
    }

    @Override
    public void onApplicationEvent(SynchronizationFinishedEvent event) {
        try {
            // canProceed guards every later dereference of the job data, the activity log, its id
            // and the sync id.
            if (!canProceed(event)) {
                return;
            }

            Long syncId = event.getJobData().getSyncId();

            // this is current activity log
            ActivityLogEntity activityLog = event.getJobData().getActivityLog();
            // A FAILED log keeps its resume state. When the resume state is null, the log is still
            // detached and only its id is passed on.
            if (activityLog != null && activityLog.getStatus() != ActivityLogStatus.FAILED) {
                // sync did not fail, we can remove the resume data
                deleteResumeState(List.of(new LogIdAndResumeId(activityLog.getEntityId(), activityLog.getResumeState() != null ? activityLog.getResumeState().getEntityId() : null)));
            }

            // This runs in its own read-only transaction, and 3 is passed as the lookup limit.
            List<LogIdAndResumeId> lastLogsIds = transactionalCallbackExecutor.queryInReadOnlyTransaction(() -> activityLogDao.findLastLogsIdsAndResumeIds(syncId, 3));

            // the current activity log is excluded from the cleanup of old resume information
            lastLogsIds.removeIf(it -> Objects.equals(it.logId(), event.getJobData().getActivityLog().getEntityId()));

            // Older logs are cleaned whatever their status, failed ones included. An empty list
            // still calls detachResumeData, with no ids.
            deleteResumeState(lastLogsIds);
        }
        catch (Exception e) {
            Long syncId = event.getJobData().getSyncId();
            logger.warn("Failed to cleanup old resume information. SyncId={}", syncId, e);
        }
    }

    /**
     * Returns false when the job data, its activity log, that log's id or the sync id is null, and
     * logs at info the first piece found missing, in that order.
     */
    private boolean canProceed(SynchronizationFinishedEvent event) {
        if (event.getJobData() == null) {
            logger.info("Not cleaning old resume information: no JobData related to a synchronization found.");
            return false;
        }
        if (event.getJobData().getActivityLog() == null) {
            logger.info("Not cleaning old resume information: no activity log found.");
            return false;
        }
        if (event.getJobData().getActivityLog().getEntityId() == null) {
            logger.info("Not cleaning old resume information: no activity log id found.");
            return false;
        }
        if (event.getJobData().getSyncId() == null) {
            logger.info("Not cleaning old resume information: no synchronization id found.");
            return false;
        }

        return true;
    }

    /**
     * Detaches every log id from its resume data in one transaction. It then deletes the non-null
     * resume ids as DataStorageEntity rows in a second transaction, which is skipped when none
     * remain. Example: [(10, 55), (11, null)] detaches logs 10 and 11 and deletes storage row 55.
     */
    private void deleteResumeState(List<LogIdAndResumeId> logIdAndResumeIds) {
        List<Long> activityLogIds = logIdAndResumeIds.stream().map(LogIdAndResumeId::logId).collect(Collectors.toList());
        List<Long> dataStorageIds = logIdAndResumeIds.stream().map(LogIdAndResumeId::resumeId).filter(Objects::nonNull).collect(Collectors.toList());

        transactionalCallbackExecutor.runInTransaction(() -> activityLogDao.detachResumeData(activityLogIds));

        if (!dataStorageIds.isEmpty()) {
            transactionalCallbackExecutor.runInTransaction(() -> dataStorageDao.deleteByIds(dataStorageIds, DataStorageEntity.class));
        }
    }
}
