/*
 * Base class for mirror tasks that run once for each source-and-target pair. The final execute
 * calls beforeExecute and proceeds only if it returns true. It then walks the pairs, skipping
 * offline sources under ONLY_ONLINE_SOURCES, sets the logger prefix and calls the per-pair
 * execute, followed by afterExecute. A new SourceAndMigrationTaskCtx map is shared across all
 * hooks of a single run.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public abstract class SourceAndTargetAwareBaseMirrorTask extends BaseMirrorTask {

    /**
     * We execute this task once per source (only online sources unless the execute mode allows all).
     * We also prepare configured prefix for logger.
     */
    @Override
    public final void execute(MirrorJobData data) {
        SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx = new SourceAndMigrationTaskCtx();
        if (beforeExecute(data, sourceAndMigrationTaskCtx)) {
            for (SourceAndTarget sourceAndTarget : data.getSourceAndTargetList()) {
                try {
                    // Skipped pairs still pass through the finally block, but the continue
                    // bypasses the interruption check below.
                    if (getExecuteMode() == ExecuteMode.ONLY_ONLINE_SOURCES && !sourceAndTarget.isSourceOnline()) {
                        continue;
                    }

                    // With several pairs, the prefix names the table by its last four characters.
                    // For example, a table named "incident" gives "[dent] " followed by the task
                    // prefix.
                    if (data.getSourceAndTargetList().size() > 1) {
                        taskLogger.setPrefix(getPrefix(sourceAndTarget.getSynchronizationTable().getName()));
                    } else {
                        taskLogger.setPrefix(getTaskPrefix());
                    }
                    execute(data, sourceAndTarget, sourceAndMigrationTaskCtx);
                } finally {
                    // Restores the task's base prefix even if the per-pair execute throws.
                    taskLogger.setPrefix(getPrefix());
                }
                interruptionChecker.check();
            }
            // Runs only after the loop completes without an exception.
            afterExecute(data, sourceAndMigrationTaskCtx);
        }
    }

    protected boolean beforeExecute(MirrorJobData data, SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        return true;
    }

    protected void afterExecute(MirrorJobData data, SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {}

    protected void execute(MirrorJobData data, SourceAndTarget sourceAndTarget, SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {}

    public String getPrefix(String tableName) {
        StringBuilder sb = new StringBuilder();
        if (!sb.isEmpty()) {
            sb.append(" ");
        }
        // StringUtils.right keeps the whole name when it is shorter than four characters.
        sb.append("[").append(StringUtils.right(tableName, 4)).append("] ");
        sb.append(getTaskPrefix());
        return sb.toString();
    }

    public String getTaskPrefix() {
        return "";
    }

    /**
     * Lets beforeExecute, each per-pair execute and afterExecute of one run pass values by string
     * key.
     */
    public static final class SourceAndMigrationTaskCtx extends HashMap<String, Object> {
    }

    /**
     * Subclasses return ALL_SOURCES to process offline sources as well.
     */
    protected ExecuteMode getExecuteMode() {
        return ExecuteMode.ONLY_ONLINE_SOURCES;
    }

    public enum ExecuteMode {
        ALL_SOURCES, ONLY_ONLINE_SOURCES
    }
}
