/*
 * Hands the base maintenance initializer two things: the injected intermediary-files cleanup job
 * definition and the name of the property meant to hold that job's cron schedule.
 */
package com.lordeTia.service.mirror.migration.cleanup;

import com.lordeTia.system.init.AbstractMaintenanceInitializer;

import org.quartz.JobDetail;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntermediaryFilesCleanerInitializer extends AbstractMaintenanceInitializer {
    @Autowired
    private JobDetail intermediaryFilesCleanupJob;

    @Override
    protected JobDetail getJobDetail() {
        return intermediaryFilesCleanupJob;
    }

    @Override
    protected String getCronPropertyName() {
        return "lordeTia.replication.intermediaryFile.cleanup.cron";
    }
}
