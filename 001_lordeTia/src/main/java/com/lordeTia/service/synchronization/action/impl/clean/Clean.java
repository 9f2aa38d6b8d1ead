/*
 * Contract for one cleaning strategy per kind of synchronization, each reporting its outcome as a
 * CleanResult.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;

public interface Clean {
    CleanResult clean(SynchronizationEntity sync, ActivityLogEntity activityLog, CleanActionContext context);

    /**
     * The default deletes nothing and returns false; strategies that can remove only files
     * override it.
     */
    default boolean cleanOnlyFiles(SynchronizationEntity syncEntity) {
        return false;
    }
}
