/*
 * Handles a backup synchronization on a local file system by deleting nothing, so existing backups
 * survive the clean action.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;
import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.web.synchronization.activity.KeyAndArgs;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanLocalBackupsDir implements Clean {
    @Autowired
    private TaskLogger taskLogger;

    @Override
    public CleanResult clean(SynchronizationEntity sync, ActivityLogEntity activityLog, CleanActionContext context) {
        taskLogger.log("Nothing to do - old backups should be kept even after launching Clean action.", getClass());

        // A zero total marks that nothing is removed; the deleted count is not set and the
        // activity log is not persisted here.
        activityLog.setTotalToDelete(0L);

        // The message shows only the deleted count.
        return new CleanResultSimple(new KeyAndArgs(
                "success.backup",
                DynamicValue.logDeletedCount()
        ));
    }
}
