package com.lordeTia.util.context;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.init.Initializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Starts the node maintenance scheduler at startup. Any failure is rethrown as
 * LordeTiaException, so initialization does not continue without it.
 */
@Component
public class NodeMaintenanceSchedulerInitializer implements Initializer {
    
    @Autowired
    @Qualifier("NodeMaintenanceScheduler")
    private EnhancedQuartzScheduler scheduler;
    
    @Override
    public void init() {
        try {
            scheduler.start();
        } catch (Exception e) {
            throw new LordeTiaException("Failed to start node maintenance scheduler.", e);
        }
    }
}
