/*
 * Writes diagnostic lines about a streaming comparison through a TaskLogger: the sysIds of the two
 * batches being compared, the ids classed as created and deleted, the records carried over on each
 * side, and the comparison result. Each method checks trace first and falls back to the
 * debug-delete-strategy flag only when trace is off, so each message goes to at most one output.
 * When both are off, nothing is built or written.
 */
package com.lordeTia.streamingComparator;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.util.StringUtilsExtension;

import java.util.LinkedList;
import java.util.List;

public class StreamingComparatorLogger {

    private final TaskLogger taskLogger;

    public StreamingComparatorLogger(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    /**
     * Logs the sysIds of both incoming batches as lists joined with "," and no spaces.
     */
    public void logBatchesToCompare(ImmutableList<SysIdAndDateColumn> toMirrorIds, ImmutableList<SysIdAndDateColumn> mirroredIds) {
        // The level checks come before the streams, so no id lists are built when neither output
        // is on. When both are on, trace wins and logTrace is used; otherwise plain log is used.
        if (taskLogger.isTraceEnabled()) {
            taskLogger.logTrace("SN: %s", StringUtilsExtension.join(toMirrorIds.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
            taskLogger.logTrace("SM: %s", StringUtilsExtension.join(mirroredIds.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
        } else if (taskLogger.isDebugDeleteStrategyEnabled()) {
            taskLogger.log("SN: %s", StringUtilsExtension.join(toMirrorIds.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
            taskLogger.log("SM: %s", StringUtilsExtension.join(mirroredIds.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
        }
    }

    /**
     * Reports the outcome of one comparison step: the ids classed as created and as deleted, plus
     * the records held back for the next batch on each side.
     */
    public void logCreatedUpdatedDeleted(ImmutableList<SysIdAndDateColumn> created, ImmutableList<SysIdAndDateColumn> removed, LinkedList<SysIdAndDateColumn> toMirrorNextBatch, List<SysIdAndDateColumn> mirroredNextBatch) {
        if (taskLogger.isTraceEnabled()) {
            taskLogger.logTrace("Created: %s", StringUtilsExtension.join(created.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
            taskLogger.logTrace("Deleted: %s", StringUtilsExtension.join(removed.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
            // Pocket lines put the list size before the ids, as in "SN pocket (2): a,b", so the
            // count is readable even when the id list is long.
            taskLogger.logTrace("SN pocket (%s): %s", toMirrorNextBatch.size(), StringUtilsExtension.join(toMirrorNextBatch.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
            taskLogger.logTrace("SM pocket (%s): %s", mirroredNextBatch.size(), StringUtilsExtension.join(mirroredNextBatch.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
        } else if (taskLogger.isDebugDeleteStrategyEnabled()) {
            taskLogger.log("Created: %s", StringUtilsExtension.join(created.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
            taskLogger.log("Deleted: %s", StringUtilsExtension.join(removed.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
            taskLogger.log("SN pocket (%s): %s", toMirrorNextBatch.size(), StringUtilsExtension.join(toMirrorNextBatch.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
            taskLogger.log("SM pocket (%s): %s", mirroredNextBatch.size(), StringUtilsExtension.join(mirroredNextBatch.stream().map(SysIdAndDateColumn::sysId).toList(), ","), this.getClass());
        }
    }

    /**
     * Unlike the other methods, this one writes only at trace level, with no debug-delete-strategy
     * fallback, and it joins ids with a comma and a space.
     */
    public void logBatches(ImmutableList<SysIdAndDateColumn> toMirrorBatch, List<SysIdAndDateColumn> mirroredBatch) {
        if (taskLogger.isTraceEnabled()) {
            List<String> toMirrorSysIds = toMirrorBatch.stream().map(SysIdAndDateColumn::sysId).toList();
            List<String> mirroredSysIds = mirroredBatch.stream().map(SysIdAndDateColumn::sysId).toList();
            taskLogger.logTrace("Records toMirror: %s", StringUtilsExtension.join(toMirrorSysIds, ", "), this.getClass());
            taskLogger.logTrace("Records mirrored: %s", StringUtilsExtension.join(mirroredSysIds, ", "), this.getClass());
        }
    }

    /**
     * The result goes into the message through the %s placeholder.
     */
    public void logComparisonResult(ComparisonResult result) {
        if (taskLogger.isTraceEnabled()) {
            taskLogger.logTrace("Comparison result: %s.", result, this.getClass());
        } else if (taskLogger.isDebugDeleteStrategyEnabled()) {
            taskLogger.log("Comparison result: %s.", result, this.getClass());
        }
    }

}
