/*
 * After each page of data is loaded, checks the loaded records for duplicate sys_id values, but
 * only when the job synchronizes through an incremental view. The check is delegated to the
 * injected column provider, which receives the records and the system columns of the
 * synchronization table.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.util.RecordListColumnProvider;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the loaded records for duplicate sys_ids when the synchronization uses an incremental view.
 *
 * @param <C> ReplicationContext or an extending class
 */
@Component
public class UniqueSysIdEnforcingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {

    @Autowired
    private RecordListColumnProvider recordListColumnProvider;

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        if (ctx.getJobData().getSync().isIncrementalView()) {
            // This callback neither catches nor inspects the outcome, so whatever
            // checkForDuplicateSysId does on a duplicate passes straight to the caller.
            recordListColumnProvider.checkForDuplicateSysId(records, ctx.getSourceAndTarget().getSynchronizationTable().getSysColumns());
        }
    }

}
