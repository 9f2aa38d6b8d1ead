/*
 * Writes the gathered stats to the task log when the lordeTia.stats.logToActivityLog property is
 * true, and turns any failure into a warning plus stack trace, so the job continues.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.stats.StatsProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StatsLoggingTask extends BaseMirrorTask {

    public static final String PREFIX = "Stats: ";

    /**
     * Bound at startup; when false, execute logs nothing and gather is not called.
     */
    @Value("${lordeTia.stats.logToActivityLog}")
    private boolean enabled;

    @Autowired
    private StatsProvider statsProvider;

    /**
     * Logs the gathered stats; failures are logged as warnings.
     *
     * @param jobData
     */
    @Override
    public void execute(MirrorJobData jobData) {

        // Catches every Exception, so a failure while gathering or logging never leaves this task.
        try {
            executeInternal();
        } catch (Exception e) {
            this.taskLogger.logWarning("Failed to log LordeTia stats.", this.getClass());
            this.taskLogger.logStackTrace(e);
        }
    }

    /**
     * Returns the logged text, or an empty string when disabled; execute does not use the value.
     */
    private String executeInternal() {
        if (this.enabled) {
            String stats = this.statsProvider.gather();
            this.taskLogger.log(stats, this.getClass());
            return stats;
        }
        return "";
    }

    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType type, final IsDiffSync isDiffSync, final DatabaseType mirrorDbType, final SyncStart syncStart, Long mirrorDbId) {
        return true;
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }
}
