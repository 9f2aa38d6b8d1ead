/*
 * Turns a `MirrorJobContext` and its entity into a `SyncStart`. It checks the resume flag and the
 * context's execution types and parameters in a fixed order, and the first match sets the mode,
 * the sync-from offset or the sync-from date. Archive runs whose target is not a file system get a
 * differential full execution type. `MirrorDatabases` is used only for that target check.
 */
package com.lordeTia.service.scheduler;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.util.DateUtils;

import java.util.Date;

import org.quartz.SchedulerException;
import org.springframework.stereotype.Component;

/**
 * Creates {@link SyncStart} instances for a synchronization run.
 */
@Component
public class SyncStartFactory {

    /**
     * Used only by `isTableArchiveIntoFs` to look up the endpoint type of the mirror file system.
     */
    private final MirrorDatabases mirrorDatabases;

    public SyncStartFactory(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    /**
     * Creates a {@link SyncStart} for a mirror job.
     * @param ctx job context containing information about the synchronization run.
     * @param sync SynchronizationEntity
     * @return SyncStart
     * @throws SchedulerException if the job context cannot be read
     */
    public SyncStart getSyncStart(MirrorJobContext ctx, SynchronizationEntity sync) throws SchedulerException {
        // build a synchronization start object
        Date startedAt = DateUtils.getActualDateWithoutMillis();

        // Each value stays null unless a branch below sets it; a context matching no branch gives
        // a `SyncStart` with a null mode.
        Date syncFrom = null;
        SyncStart.Mode mode = null;
        Integer scheduledSyncFromOffset = null;
        SyncStart.ExecutionType executionType = null;

        // Order matters because only the first match applies. A context with the resume flag set
        // and type `DISPLAY_VALUES` gets mode `RESUME_THE_LAST_SYNC`, and its offset stays null
        // instead of 0.
        if (ctx.getBooleanModeParam(SyncStart.Mode.RESUME_THE_LAST_SYNC))
            mode = SyncStart.Mode.RESUME_THE_LAST_SYNC;
        else if (ctx.getExecutionType() == LoadExecutionType.DISPLAY_VALUES) {
            mode = SyncStart.Mode.DISPLAY_VALUES;
            // Display-value and consistency-check runs force the offset to 0 rather than reading
            // it from the context.
            scheduledSyncFromOffset = 0;
        } else if (ctx.getExecutionType() == LoadExecutionType.CONSISTENCY_CHECK) {
            mode = SyncStart.Mode.CONSISTENCY_CHECK;
            scheduledSyncFromOffset = 0;
        }
        else if (ctx.getExecutionType() == LoadExecutionType.SYNC_FROM) {
            mode = SyncStart.Mode.SYNC_FROM;
            // Here the offset comes from the context and `syncFrom` stays null; the parameter
            // branch below does the reverse.
            scheduledSyncFromOffset = ctx.getSyncFromOffsetInMinutes();
        }
        else if (ctx.containsModeParam(SyncStart.Mode.SYNC_FROM)){
            mode = SyncStart.Mode.SYNC_FROM;
            // `new Date(long)` takes milliseconds since the epoch, so 60000 becomes one minute
            // past it. A null value still leaves the mode at `SYNC_FROM`, with `syncFrom` null.
            Long syncFromEpoch = ctx.getLongValue(SyncStart.Mode.SYNC_FROM);
            if (syncFromEpoch != null)
                syncFrom = new Date(syncFromEpoch);
        } else if (ctx.getExecutionType() == LoadExecutionType.CLEAN_AND_SYNCHRONIZE) {
            // Without this flag, a `CLEAN_AND_SYNCHRONIZE` context leaves the mode null.
            if (ctx.getBooleanModeParam(SyncStart.Mode.CLEAN_AND_SYNC))
                mode = SyncStart.Mode.CLEAN_AND_SYNC;
        }
        // archiving into a target other than a file system runs as a differential synchronization
        else if (ctx.getIncrementalLoadExecutionType() == LoadExecutionType.ARCHIVE && !isTableArchiveIntoFs(sync))
            executionType = new SyncStart.ExecutionType(null, LoadExecutionType.DIFFERENTIAL_SYNCHRONIZATION);

        // Copies both types from the context, except when the archive branch has already set a
        // null incremental type and a `DIFFERENTIAL_SYNCHRONIZATION` full type. That branch is
        // reached only when no earlier branch matched.
        if (executionType == null)
            executionType = new SyncStart.ExecutionType(ctx.getIncrementalLoadExecutionType(), ctx.getExecutionType());

        // `scheduledStart` comes from the context, while `startedAt` is the current time without
        // milliseconds, so the two can differ.
        return new SyncStart(mode,
                scheduledSyncFromOffset,
                ctx.getStartedBy(),
                ctx.getScheduledStartDateTime(),
                startedAt,
                syncFrom,
                executionType);
    }

    private boolean isTableArchiveIntoFs(SynchronizationEntity sync) {
        // The `&&` chain stops before the lookup when the entity is not an archive or has no
        // mirror file system, so `findByMirrorDbId` is called only when one is set.
        return sync.isArchive() && sync.getMirrorFs() != null && mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId()).info().endpointType() == EndpointType.FILE_SYSTEM;
    }
}
