/*
 * Gives the shared Quartz scheduling initializer the node discovery job detail. It also names the
 * properties that hold that job's cron expression and its startup delay in seconds.
 */
package com.lordeTia.service.nodeDiscovery;

import com.lordeTia.system.init.QuartzJobSchedulingInitializer;

import org.quartz.JobDetail;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Node discovery scheduling initializer.
 * 
 */
@Component
public class NodeDiscoveryQuartzJobInitializer extends QuartzJobSchedulingInitializer {

    @Autowired
    private JobDetail nodeDiscoveryJobDetail;

    @Override
    protected String getCronProperty() {
        return "lordeTia.nodeDiscovery.cron";
    }

    @Override
    protected String getStartupDelayProperty() {
        return "lordeTia.nodeDiscovery.startupDelayInSeconds";
    }

    @Override
    protected JobDetail getJobDetail() {
        return nodeDiscoveryJobDetail;
    }
}
