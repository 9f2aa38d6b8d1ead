package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Updates the activity log after data are loaded by calling updateLog with an empty update.
 *
 * @param <C> ReplicationContext or an extending class
 */
@Component
public class UpdateActivityLogAfterDataUpsertedReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        // The update is empty, but it still runs updateLog under the per-activity-log mutex, so
        // this refresh is serialized with other log updates.
        ctx.getPerActivityLogMutex().updateLog(activityLog -> {
            // no changes to apply
        });
    }

}
