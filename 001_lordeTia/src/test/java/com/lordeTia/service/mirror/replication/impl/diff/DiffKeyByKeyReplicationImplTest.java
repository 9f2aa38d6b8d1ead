/*
 * Builds the key-by-key diff replication by hand from five mocked collaborators. It then checks
 * that splitting the sys-id namespace gives exactly one range, that a comparator context is
 * registered on the context for that range, and that a records provider is returned afterwards.
 * The context is a deep-stub mock, so only the values the checks depend on are stubbed.
 */
package com.lordeTia.service.mirror.replication.impl.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.notNull;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.service.mirror.replication.impl.split.SingleRangeSysIdRangeSupport;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiffKeyByKeyReplicationImplTest {

    @Test
    @SuppressWarnings("unchecked")
    void builtWithoutSpringItSplitsTheNamespaceAndHasADryRunRecordsProvider() {
        // The constructor takes the interruption checker, task logger, cancel support, keys
        // provider and records provider in that order, so no Spring wiring is needed.
        var replication = new DiffKeyByKeyReplicationImpl<DiffKeyByKeyReplicationContext>(mock(SyncRunInterruptionChecker.class),
                mock(TaskLogger.class), mock(AsyncJobCancelSupport.class), mock(KeysProvider.class), mock(RecordsProvider.class));
        // With deep stubs, chained getters such as getSourceAndTarget().getMigration() return
        // nested mocks. Only the leaf calls need stubbing.
        DiffKeyByKeyReplicationContext ctx = mock(DiffKeyByKeyReplicationContext.class, RETURNS_DEEP_STUBS);
        // The expected count of one range in the assertion below rests on this single-range
        // support being the one the context hands out.
        when(ctx.getSysIdRangeSupport()).thenReturn(new SingleRangeSysIdRangeSupport());
        when(ctx.getSourceAndTarget().getMigration().targetExists()).thenReturn(true);
        // An unstubbed boolean leaf of a deep stub answers false. Together with the line above,
        // this sets up the dry-run case the test name speaks of.
        when(ctx.getJobData().getMirrorJobDryRun().isActive()).thenReturn(true);

        List<Range<String>> ranges = replication.splitSysIdNamespace(ctx, mock(ReplicationCallback.class));

        assertEquals(1, ranges.size());
        // eq pins the call to the one range just returned, and notNull accepts any comparator, so
        // the test does not depend on the comparator's type.
        verify(ctx).addComparatorCtx(eq(ranges.getFirst()), notNull());
        // Only non-null is checked; which provider class is returned is left open.
        assertNotNull(replication.getRecordsProvider(ctx));
    }
}
