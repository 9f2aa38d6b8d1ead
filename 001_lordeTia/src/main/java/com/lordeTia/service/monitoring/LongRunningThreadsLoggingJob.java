/*
 * A Quartz job, never run concurrently, that reports worker threads still running past a time
 * limit. On each run it collects every MapThreadsMonitor bean from the Spring context and walks
 * each monitor's map of thread name to ThreadDetails. Any entry that is not FINISHED and has run
 * at least the configured number of minutes gets a message in the mirror log of its own log and
 * sync. A thread that keeps running is reported again on every later run.
 */
package com.lordeTia.service.monitoring;

import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.mirror.replication.async.monitoring.MapThreadsMonitor;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetails;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.QuartzUtils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.context.ApplicationContext;

@DisallowConcurrentExecution
public class LongRunningThreadsLoggingJob implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Beans are looked up from the application context on each run, because Quartz creates the
        // job instance itself.
        ApplicationContext ctx = QuartzUtils.getApplicationContext(context);
        Map<String, MapThreadsMonitor> monitors = ctx.getBeansOfType(MapThreadsMonitor.class);
        MirrorLoggerService mirrorLoggerService = ctx.getBean(MirrorLoggerService.class);
        // The threshold comes from properties and falls back to 1 minute when unset.
        int thresholdMinutes = ctx.getBean(PropertiesAccessor.class).getIntProperty("lordeTia.monitoring.longRunningThreads.thresholdInMinutes", 1);


        // go through all beans of the type MapThreadsMonitor and log long running threads
        for (MapThreadsMonitor monitor : monitors.values()) {
            for (Map.Entry<String, ThreadDetails> entry : monitor.getMap().entrySet()) {
                ThreadDetails details = entry.getValue();
                if(details.getStatus() == ThreadDetails.Status.FINISHED) {
                    continue;
                }

                // The current time is read per entry, so each duration is measured at the moment
                // that entry is checked.
                LocalDateTime now = LocalDateTime.now();
                Duration duration = Duration.between(details.getStartedOn(), now);
                // toMinutes truncates: with a threshold of 1, a thread 59 seconds old gives 0 and
                // is skipped, while one 90 seconds old gives 1 and is logged.
                if (duration.toMinutes() >= thresholdMinutes) {
                    mirrorLoggerService.logMessage(details.getLogId(), details.getSyncId(), getMessage(entry, details, duration), MirrorLogger.MessageType.NORMAL);
                }
            }
        }
    }

    /**
     * Builds the log text from the map key, the start time and the elapsed time; for example
     * 3,725,000 ms of duration is shown as 01:02:05.
     */
    private static String getMessage(Map.Entry<String, ThreadDetails> entry, ThreadDetails details, Duration duration) {
        return "Thread " + entry.getKey() + " is still running. Started at "
                + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(details.getStartedOn())
                + " (duration: " + DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss") + ")";
    }
}
