/*
 * Works out the schema changes a synchronization run must apply and logs them. One detector
 * compares the synchronization with the source object metadata. When auto schema update is on, a
 * second detector's database-side changes are merged in. Column changes are then logged, followed
 * by index changes when both the object and the detector features allow it.
 */
package com.lordeTia.service.mirror.tasks.metaData;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetector;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AutoSchemaUpdateChangesDetector {

    @Autowired
    @Qualifier("loggingAndDelegatingChangesDetector")
    private ChangesDetector changesDetector;

    @Autowired
    @Qualifier("onlyDatabaseUpdateChangesDetector")
    private ChangesDetector onlyDatabaseUpdateChangesDetector;

    @Autowired
    private TaskLogger taskLogger;

    public Changes getChanges(final MirrorJobData jobData, final boolean autoSchemaUpdateEnabled) {

        // Column updates in the main detection are enabled exactly when the job's index
        // replication feature is enabled. The same features object later decides whether index
        // changes are logged.
        final var changesDetectorFeatures = ChangesDetectorFeatures.withColumnUpdates(
                jobData.getOptions().getIndexReplicationFeatureState().isEnabled()
        );

        //changes against the sn_object metadata are always checked
        Changes changes = changesDetector.getChanges(jobData.getSync(), jobData.getSncObject(), changesDetectorFeatures);

        if (autoSchemaUpdateEnabled) {
            //with auto schema update enabled, differences between the synchronization and the database table are
            //detected too and merged into the changes above; this check runs with ChangesDetectorFeatures.withColumnUpdates(false)
            final var changesInDbUpdates = onlyDatabaseUpdateChangesDetector.getChanges(jobData.getSync(), jobData.getSncObject(), ChangesDetectorFeatures.withColumnUpdates(false));

            // The database-side result is the receiver of merge, and the metadata changes are
            // passed in.
            changes = changesInDbUpdates.merge(changes);
        }

        taskLogger.log(changes.getColumnChangesPerTable().merge().getLogMessages(), getClass());

        if (jobData.getSync().getSnowObject().isSupportsIndexReplication() && changesDetectorFeatures.indexesEnabled()) {
            taskLogger.log(changes.getIndexChangesPerTable().merge().getLogMessages(), getClass());
        }

        return changes;
    }
}
