/*
 * Builds a one-line summary of average mirror database response times for the current sync and
 * passes it to the task's log-and-append helper. execute asks getMirrorDaoMetrics for the text.
 * That method looks up each configured mirror, database and file store, in MirrorDatabases, asks
 * its metrics provider for one day of per-group averages, and joins the important ones. Any
 * exception is caught, its stack trace is logged, and a fixed failure sentence is logged instead,
 * so this finalization step does not throw.
 */
package com.lordeTia.service.mirror.tasks.finalization.stats;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.metrics.utils.HumanReadableUtils;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This component is responsible for logging mirror database performance metrics.
 */
@Component
public class MirrorDatabaseMetricsLoggingTask extends BaseMirrorTask {

    private static final String PREFIX = "Avg. DB response times: ";

    /**
     * Injected by Spring and used only to resolve a mirror id to that mirror's metrics.
     */
    @Autowired
    private  MirrorDatabases mirrorDatabases;

    @Override
    public void execute(final MirrorJobData jobData) {
        final var sb = new StringBuilder();

        try {
            logAndAppend(getMirrorDaoMetrics(jobData), sb);

        } catch (Exception e) {
            taskLogger.logStackTrace(e);
            logAndAppend("Failed to gather mirror database metrics.", sb);
        }
    }

    private String getMirrorDaoMetrics(final MirrorJobData jobData) {
        // Without a sync or its entity id there is nothing to report, and the empty string is
        // returned.
        if (jobData.getSync() != null && jobData.getSync().getEntityId() != null) {
            final var sb = new StringBuilder();

            // The database mirror and the file-store mirror are both optional; null ones are
            // filtered out, so zero, one or two mirrors contribute text.
            Stream.of(
                    jobData.getSync().getMirrorDb(),
                    jobData.getSync().getMirrorFs()
            )
                    .filter(Objects::nonNull)
                    .forEach(mirrorDb -> {

                        final var m = mirrorDatabases.findByMirrorDbId(mirrorDb.getId());
                        final var mirrorDaoMetricsProvider = m.metrics().mirrorDaoMetricsProvider();
                        final var perIdMirrorDaoMetrics = m.metrics().perIdMirrorDaoMetrics();
                        final var data = mirrorDaoMetricsProvider.provide(
                                perIdMirrorDaoMetrics, HumanReadableUtils.SHOW_ONE_DAY, mirrorDb.getName()
                        );

                        // The counter only decides where commas go within one mirror's averages;
                        // for example, entries read = 5 ms and write = 8 ms yield " read: 5 ms,
                        // write: 8 ms".
                        int i = 0;
                        for (Map.Entry<String, String> entry : data.getImportantPerGroupAverages().entrySet()) {
                            if (i > 0) {
                                sb.append(",");
                            }

                            sb
                                    .append(" ")
                                    .append(entry.getKey())
                                    .append(": ")
                                    .append(entry.getValue());

                            i++;
                        }
                    });

            return sb.toString();
        }

        return "";
    }

    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType type, final MirrorTask.IsDiffSync isDiffSync, final DatabaseType mirrorDbType, final SyncStart syncStart, Long mirrorDbId) {
        // Runs for every entity type and sync kind; all arguments are ignored.
        return true;
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }
}
