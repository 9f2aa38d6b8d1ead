/*
 * Immutable pair holding the latest activity log and the one before it; the constructor stores
 * either reference as given, including null.
 */
package com.lordeTia.service;

import com.lordeTia.domain.activity.ActivityLogEntity;

public class LastTwoLogs {
    private final ActivityLogEntity lastLog;
    private final ActivityLogEntity previousLog;

    public LastTwoLogs(ActivityLogEntity lastLog, ActivityLogEntity previousLog) {
        this.lastLog = lastLog;
        this.previousLog = previousLog;
    }

    public ActivityLogEntity getLastLog() {
        return lastLog;
    }

    public ActivityLogEntity getPreviousLog() {
        return previousLog;
    }
}
