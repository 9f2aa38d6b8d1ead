/*
 * Fallback strategy that deletes nothing and leaves the activity log untouched. It returns a
 * default success message without arguments for sync types that no other strategy handles.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;
import com.lordeTia.web.synchronization.activity.KeyAndArgs;

import org.springframework.stereotype.Component;

@Component
public class CleanNoop implements Clean {
    @Override
    public CleanResult clean(SynchronizationEntity sync, ActivityLogEntity activityLog, CleanActionContext context) {
        return new CleanResultSimple(new KeyAndArgs("success.default"));
    }
}
