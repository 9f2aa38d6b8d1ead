/*
 * Quartz job listener that makes each job run as the background scheduler user. Before a job runs,
 * it creates a RunAsBackgroundUser, stores it in the job's execution context and calls init. After
 * the job runs, it fetches that same object, calls finish and removes the entry.
 */
package com.lordeTia.security.runas;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.stereotype.Component;

@Component
public class SecurityContextProvidingJobListener extends JobListenerSupport {

    private static final String RUN_AS_BACKGROUND_USER_KEY = "runAsBackgroundUser";

    @Override
    public String getName() {
        // Quartz identifies listeners by name, and this one uses the simple class name.
        return this.getClass().getSimpleName();
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        RunAsBackgroundUser runAsBackgroundUser = new RunAsBackgroundUser();
        // The object is stored before init so that jobWasExecuted can find the same instance to
        // call finish on.
        context.put(RUN_AS_BACKGROUND_USER_KEY, runAsBackgroundUser);
        runAsBackgroundUser.init();
        super.jobToBeExecuted(context);
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        ((RunAsBackgroundUser) context.get(RUN_AS_BACKGROUND_USER_KEY)).finish();
        // Setting the entry to null keeps the finished object out of the context once the job has
        // run.
        context.put(RUN_AS_BACKGROUND_USER_KEY, null);
    }

}
