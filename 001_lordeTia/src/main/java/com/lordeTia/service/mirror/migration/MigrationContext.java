/*
 * Bundles a synchronization, its activity log and its delete settings into one unchangeable
 * object. The three references are set once in the constructor, and the getters return them as
 * given, null included, so a caller can pass one context instead of three separate arguments.
 */
package com.lordeTia.service.mirror.migration;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.db.DeleteConfig;

public class MigrationContext {

    private final SynchronizationEntity sync;

    private final ActivityLogEntity activityLog;

    private final DeleteConfig deleteConfig;

    public MigrationContext(SynchronizationEntity sync, ActivityLogEntity activityLog, DeleteConfig deleteConfig) {
        this.sync = sync;
        this.activityLog = activityLog;
        this.deleteConfig = deleteConfig;
    }

    public SynchronizationEntity getSync() {
        return sync;
    }

    public ActivityLogEntity getActivityLog() {
        return activityLog;
    }

    public DeleteConfig getDeleteConfig() {
        return deleteConfig;
    }
}
