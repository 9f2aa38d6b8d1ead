package com.lordeTia.service.mirror.replication.impl.restore;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;

import java.util.List;

/**
 * Wraps another splitter. A resumed run reuses the ranges saved in its resume state, so the stored
 * last SysIds still line up with their ranges.
 */
public class ResumeSysIdRangeSupport implements SysIdRangeSupport {

    private final TaskLogger taskLogger;
    private final SysIdRangeSupport sysIdRangeSupport;

    public ResumeSysIdRangeSupport(final SysIdRangeSupport sysIdRangeSupport, final TaskLogger taskLogger) {
        this.sysIdRangeSupport = sysIdRangeSupport;
        this.taskLogger = taskLogger;
    }

    @Override
    public <C extends ReplicationContext> List<Range<String>> split(final C ctx) {
        final SingleReplicationResumeState resumeState = ctx.getResumeStateObject();
        // When ranges are missing or empty, a fresh split is computed and written into the resume
        // state, if there is one, for later runs.
        if (!rangesPresentInResumeState(resumeState)) {
            final List<Range<String>> ranges = sysIdRangeSupport.split(ctx);
            if (resumeState == null || resumeState.getResumeSplitContexts() == null) {
                return ranges;
            }
            resumeState.getResumeSplitContexts().createSplitContexts(ranges);
        } else {
            taskLogger.log("Resuming SysId Namespace Split from previous synchronization.", getClass());
        }

        // With a resume state, returns the ranges as held in it, not the delegate's list.
        return resumeState.getResumeSplitContexts().getRanges();
    }


    private boolean rangesPresentInResumeState(final SingleReplicationResumeState resumeState) {
        return resumeState != null && resumeState.getResumeSplitContexts() != null && resumeState.getResumeSplitContexts().getRanges() != null
                && !resumeState.getResumeSplitContexts().getRanges().isEmpty();
    }
}
