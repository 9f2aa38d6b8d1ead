/*
 * Prepares a sync for table rotation before data is copied. When rotation is enabled it detects
 * changes in rotation metadata, applies them to the mirror tables, and queues a shard for clearing
 * when its valid-from moved to a later date. It then reloads the sync into the job data and sets
 * whether upserted rows are checked only in the last shards. It fails if rotation is enabled but
 * no rotation group was found.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.RotationMirrorTableUpdater;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.CheckRecordsMatchingQueryPolicy;
import com.lordeTia.service.synchronization.schemaUpdate.RotationChanges;
import com.lordeTia.service.synchronization.schemaUpdate.RotationChangesDetector;
import com.lordeTia.service.synchronization.schemaUpdate.RotationScheduleUpdated;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for initializing table rotation phase. Nothing is done when table rotation is disabled.
 */
@Component
public class TableRotationInitializingTask extends BaseMirrorTask {

    @Autowired
    private RotationChangesDetector rotationChangesDetector;
    @Autowired
    private RotationMirrorTableUpdater rotationMirrorTableUpdater;

    @Override
    public void execute(MirrorJobData jobData) {
        // This early return also skips setSyncToJobData and leaves the
        // checkUpsertedOnlyInLastShards option unset.
        if (!jobData.getSync().getRotation().isEnabled()) {
            log("Table rotation is disabled - not checking for changes in table rotation metadata.");
            return;
        }

        log("Checking changes in table rotation metadata.");
        RotationChanges changes = rotationChangesDetector.getChanges(jobData.getSync(), jobData.getTableRotationGroup());
        if (changes.hasChanged()) {
            log("Changes found:\n %s", changes);
            // The rotation group may be null here, so it is passed as an Optional.
            rotationMirrorTableUpdater.updateMirrorTables(jobData.getSyncId(), Optional.ofNullable(jobData.getTableRotationGroup()), jobData.getSncObject(), changes);
            for (RotationScheduleUpdated updated : changes.getUpdated()) {
                // For example, an old valid-from before the new one queues the shard, while an
                // equal or later old date does not.
                if (updated.getOldValidFrom().before(updated.getNewValidFrom())) {
                    // valid-from has been moved to a later date, so the new shard is marked to be cleared
                    jobData.getShardsToClear().put(updated.getNewTableName(), new MirrorJobData.ShardToClear(updated.getNewTableName()));
                }
            }
        } else {
            log("No changes found.");
        }
        // Runs after the mirror tables are updated and before the snow object is read from the
        // sync.
        setSyncToJobData(jobData);
        SnowObjectEntity snowObject = jobData.getSync().getSnowObject();
        // The decision uses the object name, whether its latest columns include sys_updated_on,
        // and the sync's incremental column.
        boolean recordsCanBeUpdated = CheckRecordsMatchingQueryPolicy.recordsCanBeUpdatedSinceLastRun(snowObject.getName(), snowObject.getLatestColumns().getNames().contains("sys_updated_on"),
                jobData.getSync().getIncrementalColumn());
        // True only for a sync that is not a difference or display-value sync, has a since date,
        // and whose records cannot be updated since the last run.
        jobData.getOptions().setCheckUpsertedOnlyInLastShards(!jobData.isDifferenceSync() && !jobData.isDisplayValueSync() && jobData.getSinceDate() != null && !recordsCanBeUpdated);

        // The check comes after the mirror table updater was already called with an empty
        // Optional.
        if (jobData.getSync().getRotation().isEnabled() && jobData.getTableRotationGroup() == null) {
            throw new LordeTiaException("Table rotation is enabled but LordeTia did not find any rotation metadata. " +
                    "Have you turned off the rotation?");
        }
    }

    @Override
    public String getName() {
        return "Table Rotation Init";
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // Runs for every sync, and disabled rotation is handled inside execute.
        return true;
    }
}
