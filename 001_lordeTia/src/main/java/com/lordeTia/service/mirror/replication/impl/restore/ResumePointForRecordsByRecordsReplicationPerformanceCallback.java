/*
 * Resume-point callback that ignores each loaded record batch. It records a page's resume point
 * only after all of that page's data batches have finished, taking the position from the context's
 * current last sysIds for the range instead of from any row.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
@SuppressWarnings({"squid:S1172", "squid:S1172"})
public class ResumePointForRecordsByRecordsReplicationPerformanceCallback<C extends RecordsByRecordsReplicationContext> extends ResumePointForRecordsByRecordsReplicationCallback<C> {

    public ResumePointForRecordsByRecordsReplicationPerformanceCallback(final SyncRunInterruptionChecker interruptionChecker, final TaskLogger taskLogger) {
        super(interruptionChecker, taskLogger);
    }

    @Override
    public void afterDataLoadedAsync(final Range<String> range, final RecordsPage recordsPage, final Set<String> sysIdsToLoad, RecordList records, final C ctx) {
        // do nothing
    }

    @Override
    public void afterAllDataBatchesFinished(final Range<String> range, final RecordsPage recordsPage, final C ctx) {
        // Passing null records makes storeLastSysIds read ctx.getLastSysIds(range). If that is
        // null, the page is not marked finished and nothing is emitted.
        storeLastSysIds(range, recordsPage, null, ctx);
    }
}
