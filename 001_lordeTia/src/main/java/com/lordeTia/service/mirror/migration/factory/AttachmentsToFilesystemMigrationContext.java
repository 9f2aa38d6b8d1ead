/*
 * Migration context for attachment-to-filesystem runs that always uses hard-delete config.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.AttachmentsSupport;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.migration.MigrationContext;

public class AttachmentsToFilesystemMigrationContext extends MigrationContext {

    /**
     * Delete config is fixed to hard delete, so callers pass only the sync and activity log.
     */
    public AttachmentsToFilesystemMigrationContext(SynchronizationEntity synchronization, ActivityLogEntity activityLog) {
        super(
                synchronization,
                activityLog,
                DeleteConfig.getHardDelete()
        );
    }

    /**
     * Casts the sync's Snow object on every call, so it throws ClassCastException unless that
     * object implements AttachmentsSupport.
     */
    public AttachmentsSupport getAttachmentSupport() {
        return (AttachmentsSupport)getSync().getSnowObject();
    }

}
