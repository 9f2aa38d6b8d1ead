/*
 * Chooses the records provider for a job. It builds a new DryRunRecordsProvider from the logger
 * and interruption checker when the job's dry run is active, and otherwise returns the injected
 * bean qualified as recordsProviderImpl.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunRecordsProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RecordsProviderFactory {

    private final TaskLogger taskLogger;
    private final SyncRunInterruptionChecker interruptionChecker;

    /**
     * Field-injected after construction, so it is not yet set while the constructor runs.
     */
    @Autowired
    @Qualifier("recordsProviderImpl")
    private RecordsProvider recordsProvider;

    @Autowired
    public RecordsProviderFactory(TaskLogger taskLogger, SyncRunInterruptionChecker interruptionChecker) {
        this.taskLogger = taskLogger;
        this.interruptionChecker = interruptionChecker;
    }

    public RecordsProvider getInstance(MirrorJobData mirrorJobData) {
        // Each dry-run call creates a fresh provider, while every other call returns the same
        // shared bean.
        if (mirrorJobData.getMirrorJobDryRun().isActive()) {
            return new DryRunRecordsProvider(taskLogger, interruptionChecker);
        }

        return recordsProvider;
    }
}
