/*
 * Starts differential synchronizations through the scheduler. The single-ID method loads one
 * synchronization and passes it to differentialSynchronization. That method throws for a disabled,
 * full-load-view or backup synchronization, and otherwise calls SchedulerService with the
 * logged-in user and a DiffSyncSchedulerConfig built from the context. The batch method loads all
 * IDs in one query and records every skip reason in a DifferentialSynchronizationResult. It starts
 * the remaining synchronizations only after all of them have been classified.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.synchronization.DiffSyncCannotRunDiffSyncException;
import com.lordeTia.service.synchronization.SynchronizationServiceException;
import com.lordeTia.service.synchronization.feature_check.DiffSyncAllowedChecker;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class DiffSyncAction
        extends AbstractAction<DifferentialSynchronizationResult, DiffSyncActionContext, ActionResultVoid> {

    @Autowired
    private SynchronizationDao synchronizationDao;
    @Autowired
    private UserService userService;
    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    @Transactional
    public ActionResultVoid execute(Long syncId, DiffSyncActionContext context) {
        Assert.notNull(syncId, "Synchronization ID must not be null");

        syncLogger.log(logger, "Running differential synchronization", syncId);

        final SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);

        differentialSynchronization(sync, context);
        return new ActionResultVoid();
    }

    @Override
    @Transactional
    public DifferentialSynchronizationResult execute(Collection<Long> syncIds, DiffSyncActionContext context) {
        final DifferentialSynchronizationResult result = new DifferentialSynchronizationResult();

        final List<SynchronizationEntity> syncsToRun = new LinkedList<>();

        final List<SynchronizationEntity> syncs = synchronizationDao.findByIds(syncIds);
        // All five checks run for each synchronization, without stopping at the first match, so
        // one ID can appear in several lists. For example, a disabled backup synchronization lands
        // in both the disabled and the backup lists and is not run.
        for (var sync : syncs) {
            boolean skipped = false;

            // A synchronization whose mirror database configuration uses no database is listed as
            // a cloud ID.
            if (!mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDbConfiguration().usesDatabase()) {
                result.getCloudIds().add(sync.getEntityId());
                skipped = true;
            }

            if (sync.isFullLoadView()) {
                result.getFullLoadViewIds().add(sync.getEntityId());
                skipped = true;
            }

            if (!sync.isEnabled()) {
                result.getDisabledSyncIds().add(sync.getEntityId());
                skipped = true;
            }

            if (sync.isBackupOrBackupAttachmentType()) {
                result.getBackupIds().add(sync.getEntityId());
                skipped = true;
            }

            // Checked last; it is the only skip reason that differentialSynchronization itself
            // does not check.
            if (schedulerService.isRunning(sync)) {
                result.getAlreadyRunningSyncIds().add(sync.getEntityId());
                skipped = true;
            }

            // Only synchronizations that passed every check are queued; skipped ones are already
            // recorded in the result.
            if (!skipped) {
                syncsToRun.add(sync);
            }
        }

        // Starts each queued synchronization in list order. An exception here ends the method
        // before the result is returned.
        for (var sync : syncsToRun) {
            differentialSynchronization(sync, context);
        }

        return result;
    }

    /**
     * Repeats the enabled, full-load-view and backup checks because the single-ID path has no
     * classification step. Each failed check throws an exception rather than recording a skip.
     */
    private void differentialSynchronization(SynchronizationEntity sync, DiffSyncActionContext context) {
        Assert.notNull(sync, "Synchronization must not be null");

        syncLogger.log(logger, "Running differential synchronization", sync.getEntityId());

        if (!sync.isEnabled()) {
            throw new SynchronizationServiceException(ResolvableMessageContext.of(
                    "application.synchronizationDetail.diffSync.couldNotStartBecauseSyncIsDeactivated")
            );
        }

        if (sync.isFullLoadView()) {
            throw new DiffSyncCannotRunDiffSyncException();
        }

        if (sync.isBackupOrBackupAttachmentType()) {
            // The message key is the diffSync prefix followed by the enum constant's string form.
            throw new SynchronizationServiceException(
                    ResolvableMessageContext.of("application.synchronizationDetail.diffSync." + DiffSyncAllowedChecker.CheckResult.NOT_SUPPORTED_FOR_BACKUPS));
        }

        // The context values are passed in the constructor's order. Dry run and check-updated come
        // from DiffSyncActionContext; the rest come from the base context.
        schedulerService.runDifferentialSynchronization(
                sync,
                userService.getLoggedInUsername(),
                new SchedulerService.DiffSyncSchedulerConfig(
                        context.isRunNowInNewThread(),
                        context.getSchedulerPriority(),
                        context.getEncodedQuery(),
                        context.getAutoSchemaUpdate(),
                        context.getDeleteType(),
                        context.isDryRun(),
                        context.isCheckUpdated(),
                        context.getCleanAndSyncToTmpTable()
                )
        );

        syncLogger.log(logger, "Differential synchronization started", sync.getEntityId());
    }

}
