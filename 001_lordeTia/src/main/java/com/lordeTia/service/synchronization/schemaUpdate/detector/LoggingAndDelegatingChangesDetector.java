/*
 * Acts as the default ChangesDetector by wrapping the "columnsAndIndexesChangesDetector" bean. It
 * passes each call to that bean and returns its result unchanged. When any change occurred, it
 * first logs both sides of the comparison to the server log: the stored column metadata and the
 * incoming object. Both log lines carry the sync id and the current activity log id.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetector;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class LoggingAndDelegatingChangesDetector implements ChangesDetector {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    @Qualifier("columnsAndIndexesChangesDetector")
    private ChangesDetector changesDetector;
    @Autowired
    private TaskLogger taskLogger;
    @Autowired
    private MirrorJobDataHolder mirrorJobDataHolder;

    @Override
    public Changes getChanges(
            SynchronizationEntity sync,
            AbstractSncObject sncObject,
            ChangesDetectorFeatures changesDetectorFeatures
    ) {
        Changes changes = changesDetector.getChanges(sync, sncObject, changesDetectorFeatures);

        // Logging happens only when a change occurred, so calls with no schema changes write
        // nothing.
        if (changes.changeOccurred()) {
            // The activity log id is read from the mirror job data holder, which must hold the
            // current job's data with an activity log whenever a change is found.
            Long activityLogId = mirrorJobDataHolder.get().getActivityLog().getEntityId();
            taskLogger.log("Logging metadata from ServiceNow and from config. DB to lordeTia-server.log", this.getClass());
            logger.info("Up-to-date data in database (syncId={}, activityLogId={}):\n{}", sync.getEntityId(), activityLogId, sync.getSnowObject().getLatestColumnsToString());
            logger.info("Up-to-date data from ServiceNow (syncId={}, activityLogId={}):\n{}", sync.getEntityId(), activityLogId, sncObject);
        }

        return changes;
    }
}
