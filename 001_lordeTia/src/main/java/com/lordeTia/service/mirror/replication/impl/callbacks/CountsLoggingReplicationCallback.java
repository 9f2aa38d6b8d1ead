/*
 * Logs the final inserted, updated and deleted counts after replication, each as processed over
 * total when a total is known. Counts come from the activity log of the current job data holder,
 * not from the context. Nothing is logged when there is no activity log.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class CountsLoggingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    private final MirrorJobDataHolder mirrorJobDataHolder;
    private final TaskLogger taskLogger;

    public CountsLoggingReplicationCallback(MirrorJobDataHolder mirrorJobDataHolder, TaskLogger taskLogger) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
        this.taskLogger = taskLogger;
    }

    @Override
    public void afterReplication(C ctx) {
        ActivityLogEntity activityLog = mirrorJobDataHolder.get().getActivityLog();
        if (activityLog == null) {
            return;
        }

        // The class is passed to the logger as the source of the message.
        taskLogger.log("Inserted: %s, Updated: %s, Deleted: %s",
                format(activityLog.getInsertedCount(), activityLog.getTotalToInsert()),
                format(activityLog.getUpdatedCount(), activityLog.getTotalToUpdate()),
                format(activityLog.getDeletedCount(), activityLog.getTotalToDelete()),
                getClass()
        );
    }

    /**
     * A null or -1 processed count prints as 0, and a null or -1 total is left out; with digit
     * grouping, 1234 of 5000 gives 1,234/5,000, while -1 with no total gives 0.
     */
    private String format(Long processed, Long allToProcess) {
        return taskLogger.formatMessage("%,d", processed != null && processed != -1L ? processed : 0L, null, null, null, null, null)
                + (allToProcess != null && allToProcess != -1L ? "/" + taskLogger.formatMessage("%,d", allToProcess, null, null, null, null, null) : "");
    }

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        ctx.getPerActivityLogMutex().updateLog(logToUpdate -> {
        });
    }
}
