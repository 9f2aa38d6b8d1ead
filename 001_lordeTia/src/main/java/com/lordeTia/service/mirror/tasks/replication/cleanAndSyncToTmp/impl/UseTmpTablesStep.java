/*
 * A workflow step whose status message keys follow the tmp-table option chosen for the current
 * job: the copy option selects the copy keys, and any other option selects the default keys. The
 * option is resolved again on every key request from the job data in MirrorJobDataHolder, so the
 * keys reflect whichever job is held at that moment. No downgrade message is logged from here, and
 * every message argument array is empty.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.replication.phase.Step;
import com.lordeTia.service.mirror.replication.phase.StepName;
import com.lordeTia.service.mirror.tasks.MirrorTask;

import java.util.List;

/**
 * {@link Step} implementation for using tmp tables. Its message keys depend on the selected {@link UseTmpTablesOption}.
 */
public class UseTmpTablesStep extends Step {

    public static final String DEFAULT_SUCCESS_KEY = "success.default";
    public static final String DEFAULT_NONE_KEY = "none.default";
    public static final String DEFAULT_RUNNING_KEY = "running.default";

    public static final String COPY_SUCCESS_KEY = "success.copy";
    public static final String COPY_NONE_KEY = "none.copy";
    public static final String COPY_RUNNING_KEY = "running.copy";

    /**
     * One shared zero-length array, returned for every argument request.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];

    private final MirrorJobDataHolder mirrorJobDataHolder;
    private final UseTmpTablesOptionSelector useTmpTablesOptionSelector;

    public UseTmpTablesStep(
        final StepName stepName,
        final List<MirrorTask> tasks,
        final MirrorJobDataHolder mirrorJobDataHolder,
        final UseTmpTablesOptionSelector useTmpTablesOptionSelector) {

        super(stepName, tasks);
        this.mirrorJobDataHolder = mirrorJobDataHolder;
        this.useTmpTablesOptionSelector = useTmpTablesOptionSelector;
    }

    @Override
    public String getDefaultNoneKey() {
        return getOption() == UseTmpTablesOption.YES_COPY_DATA ? COPY_NONE_KEY : DEFAULT_NONE_KEY;
    }

    @Override
    public Object[] getDefaultNoneArgs() {
        return EMPTY_ARGS;
    }

    @Override
    public String getDefaultRunningKey() {
        return getOption() == UseTmpTablesOption.YES_COPY_DATA ? COPY_RUNNING_KEY : DEFAULT_RUNNING_KEY;
    }

    @Override
    public Object[] getDefaultRunningArgs() {
        return EMPTY_ARGS;
    }

    @Override
    public String getDefaultSuccessKey() {
        return getOption() == UseTmpTablesOption.YES_COPY_DATA ? COPY_SUCCESS_KEY : DEFAULT_SUCCESS_KEY;
    }

    @Override
    public Object[] getDefaultSuccessArgs() {
        return EMPTY_ARGS;
    }

    /**
     * Called without a logger. If the holder returns null, the selector falls back to renaming and
     * the default keys are used.
     */
    private UseTmpTablesOption getOption() {
        return useTmpTablesOptionSelector.getOptionToUse(mirrorJobDataHolder.get());
    }
}
