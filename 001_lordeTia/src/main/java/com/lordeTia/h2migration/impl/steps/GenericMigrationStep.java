/*
 * Copies all entities of one class from H2 to the new database through loadAndCopyInBatches, ten
 * per batch. It can first delete that class's rows in the new database and count its rows in H2.
 * Three callbacks given at construction run for each entity: after load, before copy and after
 * copy; any that is missing becomes a no-op. If a notification service was given, the H2 migration
 * progress rises by the batch size after each batch. Static factories fix the count and delete
 * flags for the usual combinations.
 */
package com.lordeTia.h2migration.impl.steps;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.h2migration.impl.MigrationTool;
import com.lordeTia.h2migration.impl.logging.H2MigrationLogger;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessType;

import java.util.List;
import java.util.function.Consumer;

public class GenericMigrationStep<T extends CommonEntity> implements H2MigrationStep {

    /**
     * Batch size passed to loadAndCopyInBatches for every class this step migrates.
     */
    private static final int BATCH_SIZE = 10;

    private final H2MigrationLogger logger;
    private final MigrationTool migrationTool;
    private final Class<T> clazz;
    /**
     * Stored as booleans derived from the enums; only YES turns a flag on, so NO and null both
     * mean off.
     */
    private final boolean countBeforeMigration;
    private final boolean deleteNewDbBeforeMigration;
    /**
     * May be null; then no progress is reported for batches.
     */
    private final AsyncNotificationService asyncNotificationService;
    /**
     * Never null after construction, because a null argument is replaced by a no-op consumer, so
     * migrate passes them on without checks.
     */
    private final Consumer<T> afterLoadedCallback;
    private final Consumer<T> beforeCopyCallback;
    private final Consumer<T> afterCopyCallback;

    /**
     * Primary constructor; the other two delegate here, passing null for the callbacks and, in the
     * shortest one, also for the notification service.
     */
    public GenericMigrationStep(MigrationTool migrationTool,
                                Class<T> clazz,
                                CountBeforeMigration countBeforeMigration,
                                DeleteNewDbBeforeMigration deleteNewDbBeforeMigration,
                                H2MigrationLogger h2MigrationLogger,
                                AsyncNotificationService asyncNotificationService,
                                Consumer<T> afterLoadedCallback,
                                Consumer<T> beforeCopyCallback,
                                Consumer<T> afterCopyCallback
    ) {
        this.migrationTool = migrationTool;
        this.clazz = clazz;
        // Identity comparison against YES, so a null enum argument gives false rather than an
        // exception.
        this.countBeforeMigration = countBeforeMigration == CountBeforeMigration.YES;
        this.deleteNewDbBeforeMigration = deleteNewDbBeforeMigration == DeleteNewDbBeforeMigration.YES;
        this.logger = h2MigrationLogger;
        this.asyncNotificationService = asyncNotificationService;
        this.afterLoadedCallback = afterLoadedCallback != null ? afterLoadedCallback : it -> {};
        this.beforeCopyCallback = beforeCopyCallback != null ? beforeCopyCallback : it -> {};
        this.afterCopyCallback = afterCopyCallback != null ? afterCopyCallback : it -> {};
    }

    /**
     * Keeps progress notification but runs without per-entity callbacks.
     */
    public GenericMigrationStep(MigrationTool migrationTool,
                                Class<T> clazz,
                                CountBeforeMigration countBeforeMigration,
                                DeleteNewDbBeforeMigration deleteNewDbBeforeMigration,
                                H2MigrationLogger h2MigrationLogger,
                                AsyncNotificationService asyncNotificationService
    ) {
        this(migrationTool,
                clazz,
                countBeforeMigration,
                deleteNewDbBeforeMigration,
                h2MigrationLogger,
                asyncNotificationService,
                null,
                null,
                null);
    }

    /**
     * No progress notification and no callbacks; used by the factories that take no notification
     * service.
     */
    public GenericMigrationStep(MigrationTool migrationTool,
                                Class<T> clazz,
                                CountBeforeMigration countBeforeMigration,
                                DeleteNewDbBeforeMigration deleteNewDbBeforeMigration,
                                H2MigrationLogger h2MigrationLogger) {

        this(migrationTool,
                clazz,
                countBeforeMigration,
                deleteNewDbBeforeMigration,
                h2MigrationLogger,
                null,
                null,
                null,
                null);
    }

    @Override
    public void migrate() {

        logger.info(String.format("Migrating %s entities.", clazz.getSimpleName()));

        // Deleting comes before counting and copying, so no leftover rows of this class are in the
        // new database when the copy starts.
        if (deleteNewDbBeforeMigration) {
            migrationTool.deleteAllFromNewDB(clazz);
        }

        if (countBeforeMigration) {
            migrationTool.countInH2(clazz);
        }

        // The tool calls this with each finished batch. Progress moves by the batch's size, for
        // example 10 for a full batch, so entities are counted, not batches. The null check covers
        // instances built without a notification service.
        Consumer<List<T>> afterBatchFinished = entities -> {
            if (asyncNotificationService != null) {
                asyncNotificationService.updateEventAndIncrementBy(AsyncProcessType.H2_MIGRATION, entities.size());
            }
        };

        migrationTool.loadAndCopyInBatches(clazz,
                BATCH_SIZE,
                afterLoadedCallback,
                beforeCopyCallback,
                afterCopyCallback,
                afterBatchFinished);

        logger.info(String.format("Migration of %s entities finished.", clazz.getSimpleName()));
    }

    /**
     * Plain copy: no delete, no count, no progress and no callbacks.
     */
    public static <E extends CommonEntity> GenericMigrationStep<E> getLoadAllAndCopyInstance(
            MigrationTool migrationTool, Class<E> clazz, H2MigrationLogger logger) {
        return new GenericMigrationStep<>(
                migrationTool,
                clazz,
                CountBeforeMigration.NO,
                DeleteNewDbBeforeMigration.NO,
                logger);
    }

    /**
     * Counts in H2 first but still reports no progress.
     */
    public static <E extends CommonEntity> GenericMigrationStep<E> getCountAndLoadAllAndCopyInstance(
            MigrationTool migrationTool, Class<E> clazz, H2MigrationLogger logger) {
        return new GenericMigrationStep<>(
                migrationTool,
                clazz,
                CountBeforeMigration.YES,
                DeleteNewDbBeforeMigration.NO,
                logger);
    }

    /**
     * Counts first and reports per-batch progress through the given service.
     */
    public static <E extends CommonEntity> GenericMigrationStep<E> getCountAndLoadAllAndCopyInstance(
            MigrationTool migrationTool, Class<E> clazz, H2MigrationLogger logger,
            AsyncNotificationService asyncNotificationService) {
        return new GenericMigrationStep<>(
                migrationTool,
                clazz,
                CountBeforeMigration.YES,
                DeleteNewDbBeforeMigration.NO,
                logger,
                asyncNotificationService);
    }

    /**
     * Full form with count, progress and the three per-entity callbacks, any of which may be null.
     */
    public static <E extends CommonEntity> GenericMigrationStep<E> getCountAndLoadAllAndCopyInstance(
            MigrationTool migrationTool, Class<E> clazz, H2MigrationLogger logger,
            AsyncNotificationService asyncNotificationService, Consumer<E> afterLoadedCallback,
            Consumer<E> beforeCopyCallback, Consumer<E> afterCopyCallback
    ) {

        return new GenericMigrationStep<>(
                migrationTool,
                clazz,
                CountBeforeMigration.YES,
                DeleteNewDbBeforeMigration.NO,
                logger,
                asyncNotificationService,
                afterLoadedCallback,
                beforeCopyCallback,
                afterCopyCallback);
    }

    /**
     * Empties this class in the new database before copying; no count and no progress.
     */
    public static <E extends CommonEntity> GenericMigrationStep<E> getDeleteAndLoadAllAndCopyInstance(
            MigrationTool migrationTool, Class<E> clazz, H2MigrationLogger logger) {
        return new GenericMigrationStep<>(
                migrationTool,
                clazz,
                CountBeforeMigration.NO,
                DeleteNewDbBeforeMigration.YES,
                logger);
    }

    public enum CountBeforeMigration {
        YES, NO
    }

    public enum DeleteNewDbBeforeMigration {
        YES, NO
    }
}
