/*
 * Sets the job's merge configuration from the sync start mode: in DISPLAY_VALUES mode inserts are
 * disallowed and updated values are checked, while every other mode allows inserts and skips that
 * check.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.mirrordb.MergeConfig;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

@Component
public class MergeConfigInitializingTask extends BaseMirrorTask {

    private final static String PREFIX = "MergeConfigInitializingTask: ";

    @Override
    public void execute(MirrorJobData jobData) {
        // The two flags are always opposite, as both derive from the same mode comparison.
        final boolean insertAllowed = jobData.getSyncStart().getMode() != SyncStart.Mode.DISPLAY_VALUES;
        final boolean checkUpdatedValues = jobData.getSyncStart().getMode() == SyncStart.Mode.DISPLAY_VALUES;

        jobData.setMergeConfig(MergeConfig.from(insertAllowed, checkUpdatedValues));
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

}
