/*
 * Initialises an upsert config for a POSTGRES mirror that uses its database, for a table whose one
 * column is reported as deleted at the source. The test checks that the column and its "dv_" twin
 * are listed as not to update, and that string truncation ends up DISABLED. The truncation
 * initializer reports ENABLED, so the disabling has to come from the init call itself.
 */
package com.lordeTia.service.mirror.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.StringTruncationConfig;
import com.lordeTia.mirrordb.TruncationStatus;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UpsertConfigInitializerImplTest {

    @Test
    void truncationNotAllowedStaysDisabledWhenDeletedColumnsAreNotToBeUpdated() {
        MirrorDatabaseWrapper mirrorDatabase = mock(MirrorDatabaseWrapper.class, RETURNS_DEEP_STUBS);
        when(mirrorDatabase.getMirrorDbConfiguration().getMirrorDbType()).thenReturn(DatabaseType.POSTGRES);
        when(mirrorDatabase.getReplicationConfig().usesDatabase()).thenReturn(true);
        // This lambda always answers ENABLED with empty size limits, whatever columns it is given.
        when(mirrorDatabase.getStringFieldsTruncationInitializer()).thenReturn((columns, names, onlyHardLimited) ->
                new StringTruncationConfig(TruncationStatus.ENABLED, new StringTruncationConfig.ColumnSizeLimits()));
        MirrorDatabases mirrorDatabases = mock(MirrorDatabases.class);
        // Any mirror db id resolves to the wrapper above.
        when(mirrorDatabases.findByMirrorDbId(any())).thenReturn(mirrorDatabase);

        SnowColumnEntity deletedColumn = new SnowColumnEntity();
        // The column's sys id "c1" is how the deleted-column set below is matched to its name
        // "u_state".
        deletedColumn.setSysId("c1");
        deletedColumn.setName("u_state");
        SynchronizationEntity sync = mock(SynchronizationEntity.class, RETURNS_DEEP_STUBS);
        // The sync's table has just this one column.
        when(sync.getSnowObject().getAllColumns()).thenReturn(new SnowColumnEntityList(List.of(deletedColumn)));
        AbstractSncObject sncObject = mock(AbstractSncObject.class);
        // The source object reports "c1" as deleted for any argument.
        when(sncObject.getSysIdsOfColumnsDeletedInServiceNow(any())).thenReturn(Set.of("c1"));

        UpsertConfig config = new UpsertConfigInitializerImpl(mock(TaskLogger.class), mock(PropertiesAccessor.class), mirrorDatabases)
                .init(false, false, false, new ColumnsFromDb(), new MirrorColumns(), true, true, false, sncObject, sync);

        // The order is the column's name, then the same name with the "dv_" prefix: "u_state",
        // then "dv_u_state".
        assertEquals(List.of("u_state", "dv_u_state"), config.getColumnsNotToUpdate());
        // isEnabled returns a TruncationStatus rather than a boolean, so it is compared to the
        // enum.
        assertEquals(TruncationStatus.DISABLED, config.getStringTruncation().isEnabled());
    }
}
