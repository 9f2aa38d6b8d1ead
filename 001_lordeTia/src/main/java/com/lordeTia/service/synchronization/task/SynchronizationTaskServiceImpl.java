/*
 * Records the start and end of a synchronization run through its activity log. initStart attaches
 * a new RUNNING log to the synchronization it loads and persists that log. The
 * finishSynchronization overloads set an end date and save the log's changeable fields. The
 * ID-based overload first loads the log, sets its status and then calls the entity-based one. Each
 * public method is transactional.
 */
package com.lordeTia.service.synchronization.task;

import com.lordeTia.dao.ActivityLogDao;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.log.SynchronizationLogger;
import com.lordeTia.util.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class SynchronizationTaskServiceImpl implements SynchronizationTaskService {

    private static final Logger logger = LoggerFactory.getLogger(SynchronizationTaskServiceImpl.class);

    @Autowired
    private ActivityLogDao activityLogDao;

    @Autowired
    private SynchronizationDao synchronizationDao;

    @Autowired
    private SynchronizationService synchronizationService;

    @Autowired
    private SynchronizationLogger syncLogger;

    @Autowired
    private ActivityLogService activityLogService;

    @Override
    @Transactional
    public SynchronizationEntity initStart(Long synchronizationId, ActivityLogEntity activityLog) {
        Assert.notNull(synchronizationId, "Synchronization ID must not be null");
        Assert.notNull(activityLog, "ActivityLogEntity must not be null.");
        // Only a log that has not been persisted yet is accepted. A log that already has an entity
        // ID fails here, before any synchronization is loaded.
        Assert.isTrue(activityLog.getEntityId() == null, "A new activity log expected.");

        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(synchronizationId);
        syncLogger.log(logger, "Initializing the synchronization start", sync.getEntityId());

        activityLog.setStatus(ActivityLogStatus.RUNNING);
        activityLog.setSynchronization(sync);
        // Both sides of the relation are set, so the synchronization returned to the caller
        // already lists the new log and marks it as its last log.
        sync.getActivityLogs().add(activityLog);
        sync.setLastLog(activityLog);

        // Persisted only after its status and owning synchronization are set, so it is stored as
        // RUNNING and linked.
        activityLogDao.persist(activityLog);
        return sync;
    }

    @Override
    @Transactional
    public void finishSynchronization(Long syncId, ActivityLogEntity log) {
        Assert.notNull(syncId, "Synchronization ID must not be null");
        Assert.notNull(log, "Activity log must not be null");
        // Here the synchronization is loaded only so its entity ID can be logged. The log passed
        // in is what gets updated.
        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(syncId);
        syncLogger.log(logger, "Finishing the synchronization execution", sync.getEntityId());
        // The end date is set before the update, so it is saved together with the caller's other
        // changes.
        log.setEndDate(DateUtils.getActualDateWithoutMillis());
        activityLogService.updateChangeableFields(log);
    }

    @Override
    @Transactional
    public void finishSynchronization(Long synchronizationId, Long activityLogId, ActivityLogStatus activityLogStatus) {
        Assert.notNull(synchronizationId, "Synchronization ID must not be null");
        Assert.notNull(activityLogId, "Activity log ID must not be null");
        Assert.notNull(activityLogStatus, "Activity log status must not be null");
        // This is a direct call on the same instance, so it runs inside this method's transaction.
        // The log with the new status is then finished by the overload above.
        ActivityLogEntity log = activityLogDao.findById(activityLogId);
        log.setStatus(activityLogStatus);
        finishSynchronization(synchronizationId, log);
    }
}
