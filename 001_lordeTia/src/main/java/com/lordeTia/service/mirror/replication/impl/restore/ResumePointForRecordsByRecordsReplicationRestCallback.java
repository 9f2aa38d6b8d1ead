/*
 * Resume-point callback that records progress as soon as each page's records are loaded, taking
 * the sysIds from the last row of that batch. It does nothing when all batches of a page finish,
 * since each page was already marked as it loaded.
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
public class ResumePointForRecordsByRecordsReplicationRestCallback<C extends RecordsByRecordsReplicationContext> extends ResumePointForRecordsByRecordsReplicationCallback<C> {

    public ResumePointForRecordsByRecordsReplicationRestCallback(final SyncRunInterruptionChecker interruptionChecker, final TaskLogger taskLogger) {
        super(interruptionChecker, taskLogger);
    }

    @Override
    public void afterDataLoadedAsync(final Range<String> range, final RecordsPage recordsPage, final Set<String> sysIdsToLoad, final RecordList records, final C ctx) {
        // Runs per loaded batch. If records is null, storeLastSysIds falls back to the context's
        // last sysIds for the range, the same as the performance variant does.
        storeLastSysIds(range, recordsPage, records, ctx);
    }

    @Override
    public void afterAllDataBatchesFinished(final Range<String> range, final RecordsPage recordsPage, final C ctx) {
        // do nothing
    }
}
