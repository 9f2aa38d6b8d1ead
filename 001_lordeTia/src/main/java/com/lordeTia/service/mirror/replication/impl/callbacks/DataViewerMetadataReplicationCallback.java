/*
 * When the data viewer's offline mode property is on, refreshes the data viewer metadata for the
 * replicated synchronization once replication finishes, then reloads that synchronization into the
 * job data. Otherwise it does nothing. Every other replication hook is inherited unchanged from
 * NoopReplicationCallback.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.lordeTia.dataviewer.DataViewerMetadataService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.synchronization.SynchronizationService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This replication callback calls metadata update of data viewer in case it is used in offline mode.
 *
 * @param <C> Expected replication context instance {@link ReplicationContext}.
 */
@Component
public class DataViewerMetadataReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {

    /**
     * Read from the lordeTia.dataViewer.useOfflineMode property. When the property is absent, the
     * default false makes afterReplication return at once.
     */
    @Value("${lordeTia.dataViewer.useOfflineMode:false}")
    private boolean useOfflineMode;

    private final DataViewerMetadataService dataViewerMetadataService;
    private final SynchronizationService synchronizationService;
    private final TaskLogger taskLogger;

    public DataViewerMetadataReplicationCallback(
        DataViewerMetadataService dataViewerMetadataService,
        SynchronizationService synchronizationService,
        TaskLogger taskLogger
    ) {
        this.dataViewerMetadataService = dataViewerMetadataService;
        this.synchronizationService = synchronizationService;
        this.taskLogger = taskLogger;
    }

    @Override
    public void afterReplication(C ctx) {
        if (!useOfflineMode) {
            return;
        }

        taskLogger.log("Data Viewer has offline mode enabled. Updating metadata.", getClass());
        // The metadata update must run before the sync is reloaded below, so the job data ends up
        // holding the synchronization as fetched after the update. Both calls use the same sync id
        // from the job data.
        dataViewerMetadataService.updateMetadata(ctx.getJobData().getSyncId());

        // load updated sync for replication context
        ctx.getJobData().setSync(
            synchronizationService.findSynchronizationWithDetails(ctx.getJobData().getSyncId())
        );

        taskLogger.log("Data Viewer metadata updated.", getClass());
    }
}
