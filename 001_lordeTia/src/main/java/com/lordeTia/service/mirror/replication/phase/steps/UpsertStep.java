/*
 * Supplies the message keys and arguments that an upsert step reports while waiting, running and
 * succeeding. It fills them from the job data of the synchronization currently held by
 * MirrorJobDataHolder. Each default key from Step is passed through KeyNameUtils.createKey
 * together with the current job data. All three argument arrays come from the single builder
 * getArgs, so every state uses the same six positions.
 */
package com.lordeTia.service.mirror.replication.phase.steps;

import com.lordeTia.service.mirror.MirrorJobCounts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.replication.phase.KeyNameUtils;
import com.lordeTia.service.mirror.replication.phase.Step;
import com.lordeTia.service.mirror.replication.phase.StepName;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpsertStep extends Step {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final MirrorJobDataHolder mirrorJobDataHolder;

    public UpsertStep(StepName stepName, List<MirrorTask> tasks, MirrorJobDataHolder mirrorJobDataHolder) {
        super(stepName, tasks);
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }

    @Override
    public String getDefaultSuccessKey() {
        return getKey(super.getDefaultSuccessKey());
    }

    @Override
    public Object[] getDefaultSuccessArgs() {
        return getArgs();
    }

    @Override
    public String getDefaultNoneKey() {
        return getKey(super.getDefaultNoneKey());
    }

    @Override
    public Object[] getDefaultNoneArgs() {
        return getArgs();
    }

    @Override
    public String getDefaultRunningKey() {
        return getKey(super.getDefaultRunningKey());
    }

    @Override
    public Object[] getDefaultRunningArgs() {
        return getArgs();
    }

    /**
     * Calls get() on the holder, not getOptional(), so unlike getArgs it has no separate branch
     * for a call made outside a synchronization.
     */
    private String getKey(String key) {
        return KeyNameUtils.createKey(key, mirrorJobDataHolder.get());
    }

    /**
     * Builds six positional arguments: the inserted, updated and deleted counts, then the dry-run
     * result URL, then the fixed values -1 and 0. When no job data is held, or its counts are not
     * available yet, the three counts are 0; for example, a step rendered before counting gets {0,
     * 0, 0, url, -1, 0}.
     */
    private Object[] getArgs() {
        Optional<MirrorJobData> jobData = mirrorJobDataHolder.getOptional();
        if (jobData.isEmpty()) {
            logger.warn("Step default key is being called outside of a synchronization. " +
                "Therefore, LordeTia cannot load number of records to insert/update/delete.");
            return new Object[]{0, 0, 0, DynamicValue.urlOfDryRunResult(), -1, 0};
        }
        MirrorJobCounts counts = jobData.get().getMirrorJobCounts();
        if (!counts.countAvailable()) {
            return new Object[]{0, 0, 0, DynamicValue.urlOfDryRunResult(), -1, 0};
        }
        return new Object[]{
            counts.getInsertedCount(), counts.getUpdatedCount(), counts.getDeletedCount(),
            DynamicValue.urlOfDryRunResult(), -1, 0
        };
    }
}
