package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.util.DateUtils;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stores the next incremental start date, derived from the max. value of the replication date columns.
 */
@Component
public class LatestDateCoveredReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    @Autowired
    private TaskLogger taskLogger;

    /**
     * The next start is the max replication date plus one second. For example, 10:15:30 becomes
     * 10:15:31. When the date comes from the aggregate, the scheduled-start cap below is not
     * applied. A null max stays null.
     */
    @Override
    public void afterReplication(C ctx) {
        MirrorJobData jobData = ctx.getJobData();

        Date nextIncrementalStartDate;

        // if latest_date_covered comes from aggregate, use the value from aggregate
        if (jobData.getActivityLog().getLatestDateCoveredFromAggregate()) {
            nextIncrementalStartDate = ctx.getJobData().getMaxSysUpdatedOnFromAggregate();
            if (nextIncrementalStartDate != null) {
                nextIncrementalStartDate = DateUtils.addSeconds(nextIncrementalStartDate, 1);
            }
        } else {
            nextIncrementalStartDate = jobData.getMaxSysUpdatedOn();
            if (nextIncrementalStartDate != null) {
                nextIncrementalStartDate = DateUtils.addSeconds(nextIncrementalStartDate, 1);
            }

            // do NOT allow the max. value to be later than the job start date
            if (nextIncrementalStartDate != null
                    && jobData.getSyncStart().getScheduledStart() != null
                    && nextIncrementalStartDate.after(jobData.getSyncStart().getScheduledStart())) {
                // Example: max 12:00:05 gives 12:00:06, which is after a scheduled start of
                // 12:00:00, so 12:00:00 is used instead.
                nextIncrementalStartDate = jobData.getSyncStart().getScheduledStart();

                taskLogger.log("Setting max. value of %s to %s which is a job start date.",
                        jobData.getSncTable().getMainTable().getSysColumns().getReplicationDateColumnsAsCsv(),
                        nextIncrementalStartDate,
                        getClass());
            }
        }

        taskLogger.log("Storing max. value of %s to %s.", jobData.getSncTable().getMainTable().getSysColumns().getReplicationDateColumnsAsCsv(),
                nextIncrementalStartDate, getClass());

        // also do NOT allow to store new Max if it is min. than previous value
        jobData.getActivityLog()
                .setNextIncrementalStartDate(DateUtils.max(nextIncrementalStartDate, jobData.getActivityLog().getNextIncrementalStartDateRaw()));

    }
}
