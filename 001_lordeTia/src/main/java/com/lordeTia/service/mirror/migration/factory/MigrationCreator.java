/*
 * Builds the migration list for a mirror job by calling a supplied callback once for each matching
 * mirror table and rotation shard, or once with no shard. Both public entry points go through
 * createMigrationsInternal; createMigration narrows the work to one source shard and then asserts
 * that exactly one migration came out. Shard-based creation runs when rotation goes to multiple
 * tables, or to a single table on a database type that uses copy-into, with schedules taken from
 * loadRotationSchedules. When rotation does not apply, or no schedules are found, one unsharded
 * migration is built for the first mirror table.
 */
package com.lordeTia.service.mirror.migration.factory;

import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.snc.rotation.RotationSchedules;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.Migrations;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import lombok.val;

import org.springframework.util.Assert;

/**
 * <p>Creates {@linkplain Migrations} for a mirror job, one per rotation shard where rotation applies.</p>
 */
public abstract class MigrationCreator {

    /**
     * <p>Callback for creating a part of {@linkplain Migrations}</p>
     */
    @FunctionalInterface
    public interface CreateShardedMigrationCallback {
        /**
         * The shard argument is empty on the unsharded fallback path, and otherwise holds the
         * shard number of the rotation schedule being processed.
         */
        Migration create(MirrorJobData mirrorJobData, MirrorTableEntity mirrorTable, Optional<String> targetShardNumber);
    }

    public static Migrations createMigrations(
        MirrorJobData mirrorJobData,
        CreateShardedMigrationCallback createShardedMigrationCallback
    ) {
        return createMigrationsInternal(mirrorJobData, createShardedMigrationCallback, Optional.empty());
    }

    /**
     * The sourceShardName filter is applied inside createMigrationsInternal. The assertion throws
     * IllegalArgumentException when that filter leaves zero migrations or more than one, for
     * example when a shard matches two mirror tables.
     */
    public static Migration createMigration(
        MirrorJobData mirrorJobData,
        CreateShardedMigrationCallback createShardedMigrationCallback,
        Optional<String> sourceShardName
    ) {
        val migrations = createMigrationsInternal(mirrorJobData, createShardedMigrationCallback, sourceShardName);
        Assert.isTrue(
            migrations.size() == 1,
            "Only one migration is expected."
        );

        return migrations.get(0);
    }

    private static Migrations createMigrationsInternal(
        MirrorJobData mirrorJobData,
        CreateShardedMigrationCallback createShardedMigrationCallback,
        Optional<String> sourceShardName
    ) {
        // A null value here means no shard-based result was built, and the fallback below depends
        // on that. If schedules exist but none match, the result is an empty, non-null Migrations
        // and the fallback does not run.
        Migrations migrations = null;

        val isDataLake = mirrorJobData.getMirrorDbType().usesCopyInto();

        if (
            mirrorJobData.getSync().getRotation() == Rotation.TO_MULTIPLE_TABLES
            || (mirrorJobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE && isDataLake)
        ) {
            var rotationSchedules = loadRotationSchedules(mirrorJobData);
            if (rotationSchedules != null) {
                // Migrations ordered by target shard, falling back to the target name.
                final Set<Migration> sortedMigrationsSet = new TreeSet<>(
                    Comparator.nullsFirst(
                        Comparator.comparing(
                            o -> o.targetShard().orElse(o.getTargetName())
                        )
                    )
                );
                for (var rotationSchedule : rotationSchedules) {

                    // When a source shard is requested, every other schedule is skipped. Shard
                    // numbers are compared as strings.
                    if (sourceShardName.isPresent() && !Objects.equals(rotationSchedule.getShardNumber(), sourceShardName.get())) {
                        continue;
                    }

                    // With TO_SINGLE_TABLE, every mirror table gets a migration for each shard.
                    // Otherwise a table is paired with a shard only when its name ends with the
                    // shard number, so shard "2" matches both "task_2" and "task_12".
                    for (var mirrorTable : mirrorJobData.getSync().getMirrorTables()) {

                        //noinspection ConstantConditions
                        if (
                            mirrorJobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE
                                || mirrorTable.getName().endsWith(rotationSchedule.getShardNumber())
                        ) {
                            val mig = createShardedMigrationCallback.create(
                                mirrorJobData,
                                mirrorTable,
                                Optional.of(rotationSchedule.getShardNumber())

                            );
                            // The TreeSet treats migrations whose keys compare equal as
                            // duplicates, so a later migration with the same target shard, or the
                            // same target name when there is no shard, is silently not added.
                            sortedMigrationsSet.add(mig);
                        }
                    }
                }

                migrations = new Migrations(sortedMigrationsSet);
            }
        }

        if (migrations == null) {
            // The fallback needs at least one mirror table. Only the first one is used, and any
            // others get no migration.
            Assert.isTrue(
                !mirrorJobData.getSync().getMirrorTables().isEmpty(),
                "At least one mirror table expected."
            );

            migrations = new Migrations(
                createShardedMigrationCallback.create(
                    mirrorJobData,
                    mirrorJobData.getSync().getMirrorTables().getFirst(),
                    Optional.empty()
                )
            );
        }

        return migrations;
    }

    /**
     * Returns null when the job has no table rotation group, which sends the caller down the
     * single unsharded migration path.
     */
    private static RotationSchedules loadRotationSchedules(MirrorJobData mirrorJobData) {
        RotationSchedules rotationSchedules = null;
        val tableRotationGroup = mirrorJobData.getTableRotationGroup();

        // With a since date and the option set, only schedules on or after the since date are taken.
        if (
            tableRotationGroup != null
                && mirrorJobData.getSinceDate() != null
                && mirrorJobData.getOptions().getCheckUpsertedOnlyInLastShards()
        ) {
            // All three conditions must hold for only schedules dated on or after the since date
            // to be kept. If any is missing, the full schedule list is used instead.
            rotationSchedules = tableRotationGroup
                .getShardedSchedules()
                .findEqualOrAfterDate(mirrorJobData.getSinceDate());
        } else {
            // Otherwise all rotation schedules are taken.
            if (tableRotationGroup != null) {
                rotationSchedules = tableRotationGroup.getShardedSchedules();
            }
        }

        return rotationSchedules;
    }
}
