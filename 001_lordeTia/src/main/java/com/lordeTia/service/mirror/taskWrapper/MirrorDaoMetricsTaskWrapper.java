package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Task wrapper that initializes and cleans up MirrorDao metrics.
 * <p>
 * This wrapper uses the per-ID MirrorDao metrics of the mirror database to track database
 * operation metrics for each mirror job. It initializes the metrics before task execution and
 * cleans up resources after task completion.
 */
@Component
public class MirrorDaoMetricsTaskWrapper extends AbstractMirrorTaskWrapper {
    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Initializes the MirrorDao metrics for the current task execution.
     * <p>
     * This method is called before the task is executed and sets up the
     * metrics context for tracking database operations by getting the
     * appropriate MirrorDatabaseWrapper from the MirrorDatabases container
     * based on the mirror job's database priority ID.
     *
     * @param mirrorJobData The mirror job data
     */
    @Override
    protected void before(MirrorJobData mirrorJobData) {
        // The database is found by the sync's mirror DB priority ID.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorDbPriorityId());
        // init is called on that database's own per-ID metrics.
        mirrorDatabaseWrapper.metrics().perIdMirrorDaoMetrics().init();
    }

    /**
     * Cleans up the MirrorDao metrics after task execution.
     * <p>
     * This method is called after the task is executed (in a finally block)
     * and removes the metrics context by getting the
     * appropriate MirrorDatabaseWrapper from the MirrorDatabases container
     * based on the mirror job's database priority ID.
     *
     * @param mirrorJobData The mirror job data
     */
    @Override
    protected void cleanup(MirrorJobData mirrorJobData) {
        // The wrapper is looked up again, so it must resolve to the same database as in before, or
        // clean hits other metrics. If the lookup throws here, that exception replaces the task's
        // exception.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorDbPriorityId());
        mirrorDatabaseWrapper.metrics().perIdMirrorDaoMetrics().clean();
    }
}
