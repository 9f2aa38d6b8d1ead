/*
 * Runs the dry-run records provider over one page of two sys ids, "a" and "b". The mocked callback
 * marks "b" as updated by appending it to the buffer that the context exposes. The test then
 * checks that the counts added to the job and the sets written to the dry-run result writer agree:
 * "b" is an update, "a" is an insert, and the updated count is 1.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class DryRunRecordsProviderTest {

    @Test
    @SuppressWarnings("unchecked")
    void resultFileAndCountsAgreeOnUpdatesTheCallbackBuffers() {
        Range<String> range = Range.all();
        // A mutable list that the callback's answer appends to; the context only ever hands out
        // copies of it.
        List<String> updateBuffer = new ArrayList<>();
        DiffKeyByKeyReplicationContext ctx = mock(DiffKeyByKeyReplicationContext.class, RETURNS_DEEP_STUBS);
        // thenAnswer copies the list on every call, so the provider sees the buffer as it is at
        // that moment. Before the callback runs the copy is [], and after it runs the copy is
        // ["b"].
        when(ctx.getToDryRunUpdateBuffer(range)).thenAnswer(i -> ImmutableList.copyOf(updateBuffer));
        DryRunResultWriter writer = mock(DryRunResultWriter.class);
        // The writer is reached through the deep-stubbed job data, so the verifications below hit
        // this same mock.
        when(ctx.getJobData().getMirrorJobDryRun().getWriter()).thenReturn(writer);
        RecordsRequest req = mock(RecordsRequest.class, RETURNS_DEEP_STUBS);
        // LinkedHashSet keeps "a" before "b" in the request.
        when(req.getSysIds()).thenReturn(new LinkedHashSet<>(List.of("a", "b")));
        when(req.getRange()).thenReturn(range);
        // A page with no key batch id over the same range as the request.
        when(req.getRecordsPage()).thenReturn(new RecordsPage(null, range, 0, 100, 1));
        when(req.getSyncTable().getSysColumns().getSysIdColumnName()).thenReturn("sys_id");
        ReplicationCallback<DiffKeyByKeyReplicationContext> callback = mock(ReplicationCallback.class);
        // Stands for the callback's comparison finding "b" changed. The add runs when the provider
        // calls afterDataLoadedAsync, which ties the result to that call.
        doAnswer(i -> updateBuffer.add("b")).when(callback).afterDataLoadedAsync(any(), any(), any(), any(), any());

        new DryRunRecordsProvider(mock(TaskLogger.class), mock(SyncRunInterruptionChecker.class)).getAndStoreRecords(req, ctx, callback);

        ArgumentCaptor<Counts> counts = ArgumentCaptor.forClass(Counts.class);
        // A deep stub returns the same nested mock on every call of the same chain, so verifying
        // addCounts here sees the call the provider made.
        verify(ctx.getJobData().getMirrorJobCounts()).addCounts(counts.capture());
        // One updated record, the "b" added by the callback.
        assertEquals(1, counts.getValue().getUpdatedCount());
        // "a" never reached the update buffer, so the test expects it to be written as an insert.
        verify(writer).write(DryRunResultType.INSERT, Set.of("a"));
        verify(writer).write(DryRunResultType.UPDATE, Set.of("b"));
    }
}
