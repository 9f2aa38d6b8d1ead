/*
 * Negates the quartz priority of a scheduler priority, treating null as NORMAL; for example,
 * quartz priority 5 becomes -5.
 */
package com.lordeTia.service.mirror.replication.async;

import com.lordeTia.domain.synchronization.SchedulerPriority;

import org.springframework.stereotype.Component;

/**
 * Maps scheduler priority to thread pool task executor priority.
 */
@Component
public class PriorityMapper {

    public int toMultiQueuePriority(SchedulerPriority schedulerPriority) {
        if (schedulerPriority == null) {
            schedulerPriority = SchedulerPriority.NORMAL;
        }
        return -1 * schedulerPriority.getQuartzPriority();
    }
}
