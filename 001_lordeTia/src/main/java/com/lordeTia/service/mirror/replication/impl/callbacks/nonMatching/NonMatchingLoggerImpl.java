/*
 * Writes the reasons for loading or skipping to the task log. It also runs the load of all updated
 * sys_ids inside a migration status update. loadAllUpdated sets the status to GET_ALL_UPDATED,
 * calls the supplier through the task logger with a prefix, logs the count and then clears the
 * status.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.nonMatching;

import com.lordeTia.domain.activity.MigrationStatus;
import com.lordeTia.service.ActivityLogStatusService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.impl.callbacks.sys_id.SysId128;

import java.util.Set;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class NonMatchingLoggerImpl implements NonMatchingLogger {
    private final TaskLogger taskLogger;
    private final ActivityLogStatusService activityLogStatusService;

    public NonMatchingLoggerImpl(TaskLogger taskLogger, ActivityLogStatusService activityLogStatusService) {
        this.taskLogger = taskLogger;
        this.activityLogStatusService = activityLogStatusService;
    }

    @Override
    public void notLoadingBecauseDeleteStrategyWillDeleteNonMatchingRecords(MirrorJobData jobData) {
        // The delete type's enum name is lowercased for the %s placeholder.
        taskLogger.log("Not loading sys_ids of all updated records (without the query applied)."
                       + " => Records that ceased to match the query will be deleted thanks to %s deleting strategy.",
                jobData.getMirrorJobSync().getDeleteType().name().toLowerCase(),
                this.getClass());
    }

    @Override
    public void notLoadingBecauseDeleteStrategyIsNone(MirrorJobData jobData) {
        taskLogger.log("Not loading sys_ids of all updated records (without the query applied)"
                       + " because delete strategy is 'none'.",
                jobData.getMirrorJobSync().getDeleteType().name().toLowerCase(),
                this.getClass());
    }

    @Override
    public void notLoadingBecauseFeatureIsDisabled()
    {
        taskLogger.log("Not loading sys_ids of all updated records (without the query applied)."
                       + " => Not going to find records that ceased to match the query."
                       + " This feature is disabled.", this.getClass());
    }

    @Override
    public void notLoadingBecauseArchiveWorkflow(MirrorJobData jobData)
    {
        taskLogger.log("Not loading sys_ids of all updated records (without the query applied)."
                       + " => Not going to find records that ceased to match the query."
                       + " This feature is not desirable in archiving workflow.",
                this.getClass());
    }

    @Override
    public void loadAllUpdated(Supplier<Set<SysId128>> allKeysSupplier) {
        taskLogger.log("Getting sys_ids of all updated records. Encoded query not applied.", this.getClass());
        // The status is set before the supplier runs, so it covers the whole download.
        activityLogStatusService.updateMigrationStatus(MigrationStatus.GET_ALL_UPDATED);
        // The supplier is called here and only here, through callWithPrefix with the "Load All
        // Updated SysIds: " prefix.
        final Set<SysId128> allKeys = taskLogger.callWithPrefix("Load All Updated SysIds: ", allKeysSupplier);
        // %,d groups digits, so 12345 keys are logged as 12,345.
        taskLogger.log("Finished downloading sys_ids of all updated records. Count: %,d", allKeys.size(), this.getClass());
        // The status is cleared only after a successful load; if the supplier throws, this line is
        // not reached.
        activityLogStatusService.updateMigrationStatus(null);

    }
}
