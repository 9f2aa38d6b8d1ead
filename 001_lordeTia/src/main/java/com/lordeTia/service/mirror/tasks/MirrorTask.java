package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.SyncStart;

/**
 * One task of a synchronization step. The strategy runs execute on every task whose
 * shouldBeExecuted accepts the run, and at the end cleanup with the final status.
 */
public interface MirrorTask {

    void execute(MirrorJobData jobData);

    void cleanup(MirrorJobData jobData, ActivityLogStatus finalStatus);

    boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId);

    /**
     * Put before the task's log lines.
     */
    String getPrefix();

    String getName();

    /**
     * Whether the run is a difference sync.
     */
    enum IsDiffSync {
        YES, NO;

        public static IsDiffSync fromBoolean(boolean isDiffSync) {
            return isDiffSync ? YES : NO;
        }
    }
}
