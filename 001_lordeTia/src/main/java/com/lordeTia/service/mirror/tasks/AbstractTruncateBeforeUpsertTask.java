/*
 * Before upserting, this task may clear a migration's mirror table. It looks up the deleting
 * strategy for the sync's delete type and resolves the rotation table name, if there is one. When
 * the strategy asks for deletion before synchronization and the job is not a difference sync, it
 * hands the table name and target shard to the subclass's deleteDataFromMirrorTable.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntities;
import com.lordeTia.domain.snow.rotation.TableRotationScheduleEntity;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeletingStrategy;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTruncateBeforeUpsertTask extends TargetAwareBaseMirrorTask {

    @Autowired
    protected MirrorDatabases mirrorDatabases;

    @Override
    protected void execute(MirrorJobData mirrorJobData, Migration migration, MigrationTaskCtx migrationTaskCtx) {
        // The strategy is looked up by the job's delete type and must be a DeletingStrategy.
        DeletingStrategy deletingStrategy = strategy.find(mirrorJobData.getMirrorJobSync().getDeleteType(), DeletingStrategy.class);

        // In case of rotation to multiple table, we have to determine correct table name from source and target
        Optional<String> sncShardTableName = getSncShardTableNameByMigration(mirrorJobData, migration);

        // Both checks must hold, so a difference sync never deletes here, whatever the strategy
        // returns.
        if (deletingStrategy.isDeleteBeforeSynchronization(sncShardTableName, mirrorJobData) && !mirrorJobData.isDifferenceSync()) {
            deleteDataFromMirrorTable(mirrorJobData, migration, sncShardTableName, migration.targetShard());
        }
    }

    /**
     * Returns a name only when rotation is TO_MULTIPLE_TABLES, a rotation group is set, and one of
     * its schedules matches the synchronization table of this migration's source. In every other
     * case it returns empty.
     */
    protected Optional<String> getSncShardTableNameByMigration(MirrorJobData mirrorJobData, Migration migration) {
        if (mirrorJobData.getSync().getRotation() == Rotation.TO_MULTIPLE_TABLES) {
            SourceAndTarget sourceAndTarget = mirrorJobData.getSourceAndTargetList().findByMigration(migration);
            if (mirrorJobData.getSync().getRotationGroup() != null) {
                String sncTableName = sourceAndTarget.getSynchronizationTable().getName();
                TableRotationScheduleEntities schedules = new TableRotationScheduleEntities(mirrorJobData.getSync().getRotationGroup().getSchedules());
                TableRotationScheduleEntity schedule = schedules.findByTableName(sncTableName);
                // If no schedule matches, the method falls through to empty.
                if (schedule != null) {
                    return Optional.of(schedule.getTableName());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Both Optionals may be empty. An empty table name means no rotation schedule was resolved.
     */
    protected abstract void deleteDataFromMirrorTable(MirrorJobData mirrorJobData, Migration migration, Optional<String> sncShardTableName, Optional<String> shardName);

    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }
}
