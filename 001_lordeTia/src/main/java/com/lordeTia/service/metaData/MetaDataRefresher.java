/*
 * Starts a metadata refresh on demand by asking the maintenance scheduler to fire the job that
 * MetaDataRefresherJobInitializer registers, identified by the shared JobDetail key.
 */
package com.lordeTia.service.metaData;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;

import org.quartz.JobDetail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MetaDataRefresher {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    @Qualifier("MaintenanceScheduler")
    private EnhancedQuartzScheduler maintenanceScheduler;

    /**
     * This is the same JobDetail bean the initializer schedules, so the keys match.
     */
    @Autowired
    private JobDetail metaDataRefresherJob;

    public void refresh() {
        logger.info("Calling MetaDataRefresher job to pre-load metadata.");
        maintenanceScheduler.triggerJob(metaDataRefresherJob.getKey());
    }
}
