/*
 * Holds the outcome of a resume check: whether the synchronization can resume, an exception for
 * the reason, and the last activity log entry. All three are final and set once in the
 * constructor; toString prints each of them.
 */
package com.lordeTia.service.synchronization.action;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.mirror.tasks.initializing.SyncResumeException;

public class ResumeAvailability {

    private final boolean canResume;
    private final SyncResumeException exception;
    private final ActivityLogEntity lastLog;

    /**
     * No argument is checked, so exception and lastLog may be null.
     */
    public ResumeAvailability(boolean canResume, SyncResumeException exception, ActivityLogEntity lastLog) {
        this.canResume = canResume;
        this.exception = exception;
        this.lastLog = lastLog;
    }

    public boolean isCanResume() {
        return canResume;
    }

    public ActivityLogEntity getLastLog() {
        return lastLog;
    }

    public SyncResumeException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "ResumeAvailability{" +
                "canResume=" + canResume +
                ", exception=" + exception +
                ", lastLog=" + lastLog +
                '}';
    }
}
