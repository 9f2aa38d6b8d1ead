/*
 * Serialises changes made through the same instance to one activity log: each update applies the
 * caller's change and persists it while holding this object's lock.
 */
package com.lordeTia.service.mirror.replication.async;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.ActivityLogService;

import java.util.function.Consumer;

/**
 * Ensures only single thread is modifying single activity log.
 */
public class PerActivityLogMutex {

    private final ActivityLogEntity activityLog;

    private final ActivityLogService activityLogService;

    public PerActivityLogMutex(ActivityLogService activityLogService, ActivityLogEntity activityLog) {
        this.activityLogService = activityLogService;
        this.activityLog = activityLog;
    }

    public synchronized void updateLog(Consumer<ActivityLogEntity> consumer) {
        try {
            consumer.accept(activityLog);
            this.activityLogService.updateChangeableFields(activityLog);
        } catch (Exception e) {
            // Failures from the consumer or the save are rethrown wrapped; the entity may already
            // hold part of the change.
            throw new RuntimeException(e);
        }
    }

}
