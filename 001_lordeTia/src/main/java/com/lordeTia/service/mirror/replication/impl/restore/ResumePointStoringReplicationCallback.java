/*
 * Receives each replication event and acts only on ResumePointReachedEvent. It writes the event's
 * sysIds into the context's resume split contexts as the range's last successful position, then
 * persists the whole job data through ResumeState. Each emitted event therefore causes one storage
 * write.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationEvent;
import com.lordeTia.service.mirror.replication.impl.callbacks.DelegatingReplicationCallback;
import com.lordeTia.service.mirror.resume.ResumeState;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResumePointStoringReplicationCallback<C extends ReplicationContext> extends DelegatingReplicationCallback<C> {

    private final ResumeState resumeState;

    @Autowired
    public ResumePointStoringReplicationCallback(final SyncRunInterruptionChecker interruptionChecker, final ResumeState resumeState) {
        super(interruptionChecker);
        this.resumeState = resumeState;
    }

    @Override
    public void processEvent(final ReplicationEvent event, final C ctx, final boolean finalCleanup) {
        // Runs without a resume state object keep no resume position, so these events are ignored
        // there.
        if (ctx.getResumeStateObject() == null || !(event instanceof ResumePointReachedEvent)) return;

        final Range<String> range = ((ResumePointReachedEvent) event).getRange();
        ctx.getResumeStateObject().getResumeSplitContexts().setLastSuccessfulSysIds(range, ((ResumePointReachedEvent) event).getLastSysIds());

        // Stores the full job data after every advance, so an interrupted run can resume from the
        // latest recorded position of each range.
        resumeState.storeState(ctx.getJobData());
    }
}
