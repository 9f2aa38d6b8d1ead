/*
 * Drives the resume-point callback of a key-then-records replication through two key batches of
 * the same range. The first batch's record load returns no rows, and the test expects exactly one
 * resume-point event, carrying the second batch's sys ids. The hooks are called in the order the
 * test treats as a run's: start, register both batches with their keys, then load each batch.
 */
package com.lordeTia.service.mirror.replication.impl.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.mirror.SysIdIndex;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeyBatchId;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationEvent;
import com.lordeTia.service.mirror.replication.ReplicationId;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class ResumePointForGetKeyGetRecordsReplicationCallbackTest {

    @Test
    void aRecordBatchThatReturnsNoRowsStillLetsTheResumePointMoveOn() {
        var callback = new ResumePointForGetKeyGetRecordsReplicationCallback<GetKeysGetRecordsReplicationContext>(mock(SyncRunInterruptionChecker.class));
        GetKeysGetRecordsReplicationContext ctx = mock(GetKeysGetRecordsReplicationContext.class, RETURNS_DEEP_STUBS);
        // The replication id and the sys-id index get concrete values instead of deep-stub
        // defaults.
        when(ctx.getReplicationId()).thenReturn(new ReplicationId(1L));
        when(ctx.getSourceAndTarget().getSynchronizationTable().getSysIdIndex()).thenReturn(SysIdIndex.FIRST_KEY);
        Range<String> range = Range.all();
        // Both batches cover the whole range and are told apart only by their second argument, 1
        // and 2.
        KeyBatchId emptyBatch = new KeyBatchId(range, 1);
        KeyBatchId nextBatch = new KeyBatchId(range, 2);

        callback.beforeReplication(ctx);
        // Registers "a1" and "b2" as the keys of the first batch before any records are asked for.
        callback.beforeRecordsRequested(range, emptyBatch, 1, Keys.fromSysIdCollection(List.of("a1", "b2")), ctx);
        callback.beforeRecordsRequested(range, nextBatch, 1, Keys.fromSysIdCollection(List.of("c3")), ctx);
        // the keyed rows of the first batch were deleted in ServiceNow before their records were loaded
        callback.afterDataLoadedAsync(range, new RecordsPage(emptyBatch, range, 0, 100, 1), Set.of("a1", "b2"), new RecordList(), ctx);
        // The second batch returns one mocked row, so it counts as loaded with data.
        RecordList rows = new RecordList();
        rows.add(mock(RecordRow.class));
        callback.afterDataLoadedAsync(range, new RecordsPage(nextBatch, range, 0, 100, 1), Set.of("c3"), rows, ctx);

        ArgumentCaptor<ReplicationEvent> event = ArgumentCaptor.forClass(ReplicationEvent.class);
        // verify without a count means exactly one emitEvent call. The empty first batch must
        // therefore neither emit an event of its own nor keep the second batch's event from being
        // emitted.
        verify(ctx).emitEvent(event.capture());
        // The event's last sys ids are ["c3"], those of the second batch, not those of the empty
        // first one.
        assertEquals(List.of("c3"), ((ResumePointReachedEvent) event.getValue()).getLastSysIds());
    }
}
