/*
 * Pairs a step name with the tasks run together for it, and supplies the default result keys, each
 * with a shared empty argument array, that a step execution falls back on.
 */
package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.util.StringUtilsExtension;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a step of a phase. Contains a set of {@link MirrorTask}s which should be all executed together.
 */
public class Step {

    /**
     * Used to get the properly-looking {@link Step#getNameHumanReadable()}.
     */
    private static final Pattern HUMAN_READABLE_NAME_REGEX = Pattern.compile("_", Pattern.LITERAL);
    public static final String DEFAULT_SUCCESS_KEY = "success.default";
    public static final String DEFAULT_NONE_KEY = "none.default";
    public static final String DEFAULT_RUNNING_KEY = "running.default";

    /**
     * Zero-length, so one instance can be handed out by every default-args getter below.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];

    private final StepName stepName;
    private final List<MirrorTask> tasks;

    /**
     * The task list is kept by reference; when none of its tasks should run, including when it is
     * empty, the step's execution is marked ignored.
     */
    public Step(final com.lordeTia.service.mirror.replication.phase.StepName stepName, final List<MirrorTask> tasks) {
        this.stepName = stepName;
        this.tasks = tasks;
    }

    public com.lordeTia.service.mirror.replication.phase.StepName getStepName() {
        return stepName;
    }


    /**
     * Lower-cases the name and turns each underscore into a space before capitalizing, so
     * FETCH_ROWS becomes fetch rows ahead of that call.
     */
    public String getNameHumanReadable() {
        final Matcher matcher = HUMAN_READABLE_NAME_REGEX.matcher(this.stepName.getStepName().toLowerCase());
        return StringUtilsExtension.capitalize(matcher.replaceAll(" "));
    }

    public List<MirrorTask> getTasks() {
        return tasks;
    }

    public String getDefaultNoneKey() {
        return DEFAULT_NONE_KEY;
    }

    public Object[] getDefaultNoneArgs() {
        return EMPTY_ARGS;
    }

    public String getDefaultRunningKey() {
        return DEFAULT_RUNNING_KEY;
    }

    public Object[] getDefaultRunningArgs() {
        return EMPTY_ARGS;
    }

    public String getDefaultSuccessKey() {
        return DEFAULT_SUCCESS_KEY;
    }

    public Object[] getDefaultSuccessArgs() {
        return EMPTY_ARGS;
    }
}
