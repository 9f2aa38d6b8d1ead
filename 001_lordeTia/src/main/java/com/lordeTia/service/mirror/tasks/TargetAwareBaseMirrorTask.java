/*
 * Base class for tasks that act once per migration target. The final execute creates a new context
 * map and calls beforeExecute. If that returns true, it runs the per-migration execute for each
 * migration under a log prefix and then calls afterExecute. Subclasses override these hooks and
 * getTaskPrefix.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public abstract class TargetAwareBaseMirrorTask extends BaseMirrorTask {

    @Override
    public final void execute(MirrorJobData jobData) {
        // A new context per call, shared by the hooks within that call only.
        MigrationTaskCtx ctx = new MigrationTaskCtx();
        if (beforeExecute(jobData, ctx)) {
            for (Migration migration : jobData.getMigrations()) {
                try {
                    // With more than one source and target pair, the prefix names the target so
                    // the log lines can be told apart.
                    if (jobData.getSourceAndTargetList().size() > 1) {
                        taskLogger.setPrefix(getPrefix(migration.getTargetName()));
                    } else {
                        taskLogger.setPrefix(getTaskPrefix());
                    }
                    execute(jobData, migration, ctx);
                } finally {
                    // The prefix is restored even when a migration throws; the exception still
                    // propagates and afterExecute is not reached.
                    taskLogger.setPrefix(getPrefix());
                }
            }
            afterExecute(jobData, ctx);
        }
    }

    protected boolean beforeExecute(MirrorJobData jobData, MigrationTaskCtx ctx) {
        return true;
    }

    protected void afterExecute(MirrorJobData jobData, MigrationTaskCtx ctx) {
    }

    protected void execute(MirrorJobData jobData, Migration migration, MigrationTaskCtx ctx) {
    }

    @Override
    public final String getPrefix() {
        return getTaskPrefix();
    }


    /**
     * For example, target "sys_user" with an empty task prefix gives "[user] ", since
     * StringUtils.right keeps the last four characters, or the whole name if it is shorter.
     */
    public String getPrefix(String tableName) {
        StringBuilder sb = new StringBuilder();
        if (sb.length() > 0) {
            sb.append(" ");
        }
        sb.append("[").append(StringUtils.right(tableName, 4)).append("] ");
        sb.append(getTaskPrefix());
        return sb.toString();
    }

    public String getTaskPrefix() {
        return "";
    }

    /**
     * A plain String-to-Object map that passes state between beforeExecute, the per-migration
     * execute and afterExecute.
     */
    public static final class MigrationTaskCtx extends HashMap<String, Object> {
    }

}
