/*
 * Checks a finished synchronization against the licensed record limit per table. Runs that already
 * failed are marked not executed, and without the TABLE_SIZE_LIMIT feature the step just reports
 * that there is no limit. Otherwise the mirror table's records are counted and TableSizeLimit
 * enforces the limit. A hard breach sets a failure key and rethrows. A soft breach sets the job's
 * warning flag and finishes the step with a warning. The task applies only to non-backup object
 * types whose mirror database configuration uses a database.
 */
package com.lordeTia.service.mirror.tasks.finalization;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.TableSizeLimit;
import com.lordeTia.service.features.TableSizeLimitExceededException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MirrorTableSizeCheckerTask extends BaseMirrorTask
{

    private static final String LOG_PREFIX = "Table Size: ";

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void execute(MirrorJobData jobData)
    {
        // After an earlier failure the count is not taken; both the step and the final phase get
        // the none.default key and the step shows as not executed yet.
        if (jobData.status()
                .isFailed())
        {
            jobData.getPhaseManager()
                    .setStepFinalStatus(Status.NOT_EXECUTED_YET);
            jobData.getPhaseManager()
                    .setStepAndFinalPhaseResultKey("none.default");

            return;
        }

        // Without the feature no count is taken and the step succeeds with the noLimit key.
        if (!features.isSupported(Feature.TABLE_SIZE_LIMIT))
        {
            log("Finished.");
            jobData.getPhaseManager()
                    .setStepResultKey("success.noLimit");

            return;
        }

        log("Verifying table size.");

        Long countInDb = jobData.getNumberOfRecordsInMirrorTable()
                .count(jobData);
        // TableSizeLimit is built from the current feature set on each run, so no limit state
        // carries over between jobs.
        TableSizeLimit tableSizeLimit = new TableSizeLimit(features);

        try
        {
            tableSizeLimit.enforce(jobData.getSncTable().getName(), countInDb);
        }
        catch (TableSizeLimitExceededException e)
        {
            // The step key gets the actual count and the limit as arguments before the exception
            // is rethrown, so the step shows both numbers.
            jobData.getPhaseManager()
                    .setStepResultKey("failure.limitExceeded", countInDb, tableSizeLimit.getLimit());

            throw e;
        }

        // A soft breach does not stop the run. The message's %,d groups digits, e.g. a limit of
        // 1000000 and a count of 1500000 print as 1,000,000 and 1,500,000.
        if (tableSizeLimit.exceededSoftLimit())
        {
            logWarning("You have exceeded a number of records per table synchronization. Your license allows you to synchronize at most %,d records per table synchronization. Your table contains %,d records.", tableSizeLimit.getLimit(), countInDb);

            jobData.status()
                    .setHasWarning(true);

            jobData.getPhaseManager()
                    .setStepResultKey("warning.limitExceeded", countInDb, tableSizeLimit.getLimit());
            jobData.getPhaseManager()
                    .setStepFinalStatus(Status.FINISHED_WARNING);
        }
        else
        {
            log("Table size limit not exceeded.");
            jobData.getPhaseManager()
                    .setStepResultKey("success.default", countInDb, tableSizeLimit.getLimit());
        }
    }

    @Override
    public String getPrefix()
    {
        return LOG_PREFIX;
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId)
    {
        // Backup and backup attachment types are excluded first; only then is the mirror database
        // looked up by id and asked whether its replication config uses a database.
        return type != SnowEntityDefinitionType.BACKUP && type != SnowEntityDefinitionType.BACKUP_ATTACHMENT && mirrorDatabases.findByMirrorDbId(mirrorDbId)
                .getReplicationConfig()
                .usesDatabase();
    }
}
