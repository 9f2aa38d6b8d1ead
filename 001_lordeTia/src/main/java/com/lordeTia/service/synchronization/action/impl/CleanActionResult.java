/*
 * Result of a clean action, holding the activity log and an optional exception; toString prints
 * "success" when e is null, otherwise "failure:" plus the stack trace.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.util.lang.ExceptionUtils;

public record CleanActionResult(ActivityLogEntity activityLog, Exception e) implements ActionResult {

    @Override
    public String toString() {
        return e == null
                ? "success"
                : "failure: " + ExceptionUtils.getStackTrace(e);
    }

}
