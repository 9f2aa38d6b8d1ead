package com.lordeTia.service.mirror.tasks.finalization.stats;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.PhaseExecution;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.DateUtils;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

/**
 * This component is responsible for logging duration statistics for various phases of the replication process.
 */
@Component
public class PhaseDurationLoggingTask extends BaseMirrorTask {

    private static final String PREFIX = "Duration: ";

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    @Override
    public void execute(final MirrorJobData mirrorJobData) {
        final var sb = new StringBuilder();
        Long allSteps;

        try {
            allSteps = computeAndLog(mirrorJobData.getPhaseManager().getPhaseExecutions(), sb);

        } catch (Exception e) {
            // On failure the total falls back to 0, so the step below still gets a result, showing
            // zero duration.
            allSteps = 0L;
            taskLogger.logStackTrace(e);
            sb.append("Failed to log duration statistics.");
            log("Failed to log duration statistics.");
        }


        // Runs on both the success and failure paths, so the current step always receives a result
        // key and log data.
        mirrorJobData.getPhaseManager().setStepResultKey("success.default", DynamicValue.duration(allSteps));
        mirrorJobData.getPhaseManager().addLogDataToCurrentStep(DynamicValue.logFileExcerptStats());
    }

    /**
     * Sums the step durations of every phase execution and logs each phase's localized name with its duration,
     * appending the lines to the given builder.
     *
     * @param phaseExecutions    List of phase executions.
     * @param sb StringBuilder that the duration lines of the phases are appended to.
     * @return Total duration of all phases in milliseconds.
     */
    private Long computeAndLog(final List<PhaseExecution> phaseExecutions, final StringBuilder sb) {
        long allSteps = 0L;

        // A phase's duration is the sum of its steps in milliseconds. For example, steps of 1500
        // ms and 2500 ms give 4000 ms, which is also added to the overall total.
        for (final PhaseExecution phaseExecution : phaseExecutions) {
            // Sum durations across all steps within a phase.
            long sum = phaseExecution.getSteps().stream().mapToLong(it -> it.getDuration().toMillis()).sum();
            allSteps += sum;

            // The key is built from the phase name, e.g. translation.activity.X.title. A missing
            // key makes MessageSourceAccessor throw, which sends execute to the zero-duration
            // fallback.
            final var localizedName = messageSourceAccessor.getMessage(String.format("translation.activity.%s.title", phaseExecution.getName()));
            logAndAppend("%s: %s", localizedName, DateUtils.formatDuration(sum), sb);
        }

        return allSteps;
    }

    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType type, final MirrorTask.IsDiffSync isDiffSync, final DatabaseType mirrorDbType, final SyncStart syncStart, Long mirrorDbId) {
        return true;
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }
}
