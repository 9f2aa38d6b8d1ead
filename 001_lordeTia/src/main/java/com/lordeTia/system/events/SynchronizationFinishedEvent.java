/*
 * Spring application event announcing that a synchronization job finished; it pairs the publishing
 * source with that job's MirrorJobData, which listeners read through getJobData.
 */
package com.lordeTia.system.events;

import com.lordeTia.service.mirror.MirrorJobData;

import org.springframework.context.ApplicationEvent;

/**
 * Event carrying the data of a finished synchronization job.
 */
public class SynchronizationFinishedEvent extends ApplicationEvent {

    private final MirrorJobData jobData;

    public SynchronizationFinishedEvent(Object source, MirrorJobData jobData) {
        super(source);
        this.jobData = jobData;
    }

    public MirrorJobData getJobData() {
        return jobData;
    }
}
