package com.lordeTia.h2migration.impl.steps;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.DataStorageEntity;
import com.lordeTia.domain.database.MirrorDbEntity;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.domain.license.LicenseEntity;
import com.lordeTia.domain.notification.NotificationEntity;
import com.lordeTia.domain.stats.StatsCountEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.h2migration.impl.MigrationTool;
import com.lordeTia.h2migration.impl.logging.H2MigrationLogger;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.scheduler.SchedulerService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Runs all H2 migration steps in a fixed order and reports progress. stepCount gives the total
 * number of progress units to expect.
 */
public class H2MigrationAllSteps {

    private final MigrationTool migrationTool;
    private final EnhancedQuartzScheduler scheduler;
    private final SchedulerService schedulerService;
    private final H2MigrationLogger logger;
    private final PasswordEncryptor passwordEncryptor;
    private final AsyncNotificationService asyncNotification;
    private final ConfigService configService;

    public H2MigrationAllSteps(MigrationTool migrationTool, EnhancedQuartzScheduler scheduler,
                               SchedulerService schedulerService, H2MigrationLogger logger,
                               PasswordEncryptor passwordEncryptor, AsyncNotificationService
                                       asyncNotificationService, ConfigService configService) {

        this.migrationTool = migrationTool;
        this.scheduler = scheduler;
        this.schedulerService = schedulerService;
        this.logger = logger;
        this.passwordEncryptor = passwordEncryptor;
        this.asyncNotification = asyncNotificationService;
        this.configService = configService;
    }

    public void migrate() {
        new RunAsBackgroundUserCallback().run(this::migrateInternal);
    }

    private void migrateInternal() {

        // Order matters. The precondition check comes first, so nothing is written when the new
        // database already holds synchronizations or users. The Quartz step comes last, after the
        // synchronizations it reschedules have been copied.
        LinkedList<H2MigrationStep> migrationSteps = new LinkedList<>();

        migrationSteps.add(new PreconditionsCheckingH2MigrationStep(migrationTool));
        migrationSteps.add(new ConfigsH2MigrationStep(migrationTool, logger, passwordEncryptor));
        migrationSteps.add(new MirrorDbH2MigrationStep(migrationTool, logger, asyncNotification));

        // ==========================
        // Synchronizations and related entities
        // ==========================

        migrationSteps.add(new SyncsH2MigrationStep(migrationTool, logger, asyncNotification));
        migrationSteps.add(GenericMigrationStep.getLoadAllAndCopyInstance(migrationTool, UserEntity.class, logger));
        migrationSteps.add(GenericMigrationStep.getDeleteAndLoadAllAndCopyInstance(migrationTool,
                NotificationEntity.class, logger));

        // ActivityLog is being migrated in multiple steps:
        // 1. After a log entity is loaded from H2 DB, its activity and resume states are stored in two maps -
        //    one for the activity states and one for the resume states. The keys are log entity IDs.
        // 2. Before the copy, the states are removed from the log entity.
        // 3. After the log entity is copied, a new DataStorageEntity is created for each stored state, its data
        //    is set, the ActivityLogEntity is set to it and it is persisted. The new DataStorageEntity is then set
        //    to the ActivityLogEntity, which is finally merged.
        Map<Long, DataStorageEntity> activityStateMap = new HashMap<>();
        Map<Long, DataStorageEntity> resumeStateMap = new HashMap<>();

        // Entries live only between loading and copying a log, because the after-copy callback
        // removes them. The maps therefore hold only logs loaded but not yet copied.
        migrationSteps.add(GenericMigrationStep.getCountAndLoadAllAndCopyInstance(migrationTool,
                ActivityLogEntity.class, logger, asyncNotification, it -> {
                    // Loads the activity and resume states and stores them in the maps
                    BiConsumer<Function<ActivityLogEntity, DataStorageEntity>, Map<Long, DataStorageEntity>> f =
                            (dataStorageGetter, map) -> {
                                DataStorageEntity dataStorageEntity = dataStorageGetter.apply(it);
                                if (dataStorageEntity != null) {
                                    dataStorageEntity.getEntityId();
                                    map.put(it.getEntityId(), dataStorageEntity);
                                }
                            };
                    f.accept(ActivityLogEntity::getActivityState, activityStateMap);
                    f.accept(ActivityLogEntity::getResumeState, resumeStateMap);
                }, it -> {
                    // the states are removed from the source entities before the copy
                    it.setActivityState(null);
                    it.setResumeState(null);
                }, it -> {
                    // recreates the stored states for the copied entity and removes them from the maps
                    BiConsumer<BiConsumer<ActivityLogEntity, DataStorageEntity>, Map<Long, DataStorageEntity>> f =
                            (dataStorageSetter, map) -> {
                                DataStorageEntity dataStorageEntity = map.get(it.getEntityId());
                                if (dataStorageEntity != null) {
                                    // A fresh entity is built instead of copying the H2 one. Only
                                    // the sync id and the data as a string are carried over.
                                    DataStorageEntity newDataStorageEntity =
                                            new DataStorageEntity(dataStorageEntity.getSyncId());
                                    newDataStorageEntity.setData(dataStorageEntity.getDataAsString());
                                    // bidirectional relationship
                                    newDataStorageEntity.setActivityLog(it);
                                    // The storage row is persisted before it is set on the log, so
                                    // the merged log points to a stored row.
                                    migrationTool.persist(newDataStorageEntity, DataStorageEntity.class);

                                    dataStorageSetter.accept(it, newDataStorageEntity);
                                    // A log with both states is merged twice, once per state.
                                    migrationTool.merge(it, ActivityLogEntity.class);
                                }
                            };
                    f.accept(ActivityLogEntity::setActivityState, activityStateMap);
                    f.accept(ActivityLogEntity::setResumeState, resumeStateMap);

                    // Removing an absent key is harmless, so logs without states need no check.
                    activityStateMap.remove(it.getEntityId());
                    resumeStateMap.remove(it.getEntityId());
                }));

        // ==========================
        // License and statistics
        // ==========================
        migrationSteps.add(GenericMigrationStep.getLoadAllAndCopyInstance(migrationTool, LicenseEntity.class, logger));
        migrationSteps.add(GenericMigrationStep.getLoadAllAndCopyInstance(migrationTool, StatsCountEntity.class, logger));

        // ==========================
        // Sequences for IDs of H2 objects
        // ==========================
        migrationSteps.add(new SequenceH2MigrationStep(migrationTool, logger));

        // ==========================
        // Quartz synchronization scheduling
        // ==========================
        migrationSteps.add(new QuartzSchedulerH2MigrationStep(logger, scheduler, schedulerService, asyncNotification));

        // Each step adds one progress unit after it finishes, on top of any per-entity units it
        // reported itself. A step that throws ends the loop: later steps do not run and the
        // finished property is not set.
        for (H2MigrationStep migrationStep : migrationSteps) {
            migrationStep.migrate();
            asyncNotification.updateEventAndIncrementBy(AsyncProcessType.H2_MIGRATION, 1);
        }

        // Reached only when every step has completed without an exception.
        configService.createOrUpdateProperty("wizard.migrationFinished", Boolean.TRUE.toString());
    }

    public int stepCount() {

        Long syncCount = migrationTool.countInH2(SynchronizationEntity.class);
        Long logCount = migrationTool.countInH2(ActivityLogEntity.class);
        Long mirrorDbCount = migrationTool.countInH2(MirrorDbEntity.class);

        // One unit is set when the preconditions pass and each of the eleven steps adds one. Each
        // synchronization counts once while copied and once while rescheduled. Example: 3 syncs,
        // 50 logs and 1 mirror database give 12 + 6 + 50 + 1 = 69. Math.toIntExact throws
        // ArithmeticException if a product or count exceeds int.
        return 12
                // each synchronization is counted twice
                + Math.toIntExact(syncCount) * 2
                + Math.toIntExact(logCount)
                + Math.toIntExact(mirrorDbCount);
    }

    @FunctionalInterface
    interface TriConsumer<A, B, C> {

        /**
         * Performs this operation on the given arguments.
         *
         * @param a the first input argument
         * @param b the second input argument
         * @param c the third input argument
         */
        void accept(A a, B b, C c);
    }
}
