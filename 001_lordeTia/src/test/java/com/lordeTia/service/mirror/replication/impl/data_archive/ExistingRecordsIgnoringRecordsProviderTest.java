/*
 * Checks that ExistingRecordsIgnoringRecordsProvider drops the sys_ids the mirror database already
 * holds before records are requested. The mirror reports "b" as existing in incident and the
 * request asks for "a" and "b". The request handed to the RecordsRequestAdapter is captured, and
 * it must carry only "a". Every collaborator is a Mockito mock set by reflection, so no database
 * or ServiceNow instance is involved.
 */
package com.lordeTia.service.mirror.replication.impl.data_archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.RecordsProviderImpl;
import com.lordeTia.service.mirror.replication.impl.RecordsRequestAdapter;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

class ExistingRecordsIgnoringRecordsProviderTest {

    @Test
    @SuppressWarnings("unchecked")
    void recordsAlreadyInTheMirrorAreNotFetchedAgain() {
        // Deep stubs let the chained getters be stubbed in a single when(...) call.
        MirrorDatabaseWrapper mirrorDatabase = mock(MirrorDatabaseWrapper.class, RETURNS_DEEP_STUBS);
        when(mirrorDatabase.getMirrorDbConfiguration().usesDatabase()).thenReturn(true);
        // Only the table name is matched; the other two arguments may be anything.
        when(mirrorDatabase.getMirrorDatabaseService().getExistingSysIds(eq("incident"), any(), any())).thenReturn(Set.of("b"));
        MirrorDatabases mirrorDatabases = mock(MirrorDatabases.class);
        when(mirrorDatabases.findByMirrorDbId(1L)).thenReturn(mirrorDatabase);
        RecordsRequestAdapter adapter = mock(RecordsRequestAdapter.class);
        // The adapter returns its first argument unchanged, so the captured value is the request
        // the provider built.
        when(adapter.adapt(any(), any())).thenAnswer(i -> i.getArgument(0));
        var provider = new ExistingRecordsIgnoringRecordsProvider();
        ReflectionTestUtils.setField(provider, "mirrorDatabases", mirrorDatabases);
        // These three fields are declared on RecordsProviderImpl, so that class is named to find
        // them.
        ReflectionTestUtils.setField(provider, RecordsProviderImpl.class, "recordsRequestAdapter", adapter, null);
        ReflectionTestUtils.setField(provider, RecordsProviderImpl.class, "taskLogger", mock(TaskLogger.class), null);
        ReflectionTestUtils.setField(provider, RecordsProviderImpl.class, "interruptionChecker", mock(SyncRunInterruptionChecker.class), null);
        ReplicationContext ctx = mock(ReplicationContext.class, RETURNS_DEEP_STUBS);
        // The target table name must be "incident" for the eq matcher of getExistingSysIds to
        // apply.
        when(ctx.getSourceAndTarget().getMigration().getTargetNameForUpsertDuringMigration()).thenReturn("incident");
        when(ctx.getJobData().getSncTable().getMainTable().getSysColumns().getSysIdColumnName()).thenReturn("sys_id");
        RecordsRequest req = mock(RecordsRequest.class, RETURNS_DEEP_STUBS);
        when(req.getMirrorDbId()).thenReturn(1L);
        when(req.getSysIds()).thenReturn(Set.of("a", "b"));
        // The sys_id lookup in the request's mirror columns returns the id column definition.
        when(req.getMirrorColumns().getCopy().findColumnByOriginalName("sys_id")).thenReturn(MirrorColumn.getIdColumnDefinition());

        provider.getAndStoreRecords(req, ctx, mock(ReplicationCallback.class));

        ArgumentCaptor<RecordsRequest> fetched = ArgumentCaptor.forClass(RecordsRequest.class);
        // verify checks that the adapter was called exactly once, and the captor takes the request
        // of that call.
        verify(adapter).adapt(fetched.capture(), any());
        assertEquals(Set.of("a"), fetched.getValue().getSysIds());
    }
}
