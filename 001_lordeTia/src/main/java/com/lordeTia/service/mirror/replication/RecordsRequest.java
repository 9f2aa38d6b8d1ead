/*
 * Read-only view of what a records fetch needs: mirror database, table, sysIds, page, provider,
 * columns, query, the two reference field types, LastSysIds, since date and two key ranges.
 */
package com.lordeTia.service.mirror.replication;

import com.google.common.collect.Range;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

public interface RecordsRequest {
    Long getMirrorDbId();

    /**
     * The format is optional, so callers must handle an empty result.
     */
    Optional<DataFormat> getDataFormat();

    SynchronizationTable getSyncTable();

    Set<String> getSysIds();

    /**
     * The page supplies the offset and batch sizes.
     */
    RecordsPage getRecordsPage();

    KeyBasedDataProviderService getDataProviderService();

    MirrorColumns getMirrorColumns();

    SncEncodedQuery getEncodedQuery();

    ReferenceFieldType getReferenceFieldType();

    SncReferenceFieldType getSncReferenceFieldType();

    LastSysIds getLastSysIds();

    Date getSince();

    Range<String> getRange();

    Range<String> getFloatingRange();
}
