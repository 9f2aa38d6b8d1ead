/*
 * Plain holder implementing RecordsRequest. The long constructor stores each argument, and the
 * getters return it unchanged. Only the data format is transformed: it is wrapped in an Optional.
 * No setters exist, so values stay fixed after construction.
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

public class RecordsRequestImpl implements RecordsRequest {

    private Long mirrorDbId;

    /**
     * Never null for instances made by the public constructor.
     */
    private Optional<DataFormat> dataFormat;

    private SynchronizationTable syncTable;

    private Set<String> sysIds;

    private Date since;

    private RecordsPage recordsPage;

    private KeyBasedDataProviderService dataProviderService;

    private MirrorColumns mirrorColumns;

    private ReferenceFieldType referenceFieldType;

    private SncReferenceFieldType sncReferenceFieldType;

    private SncEncodedQuery encodedQuery;

    private LastSysIds lastSysIds;

    private Range<String> range;

    private Range<String> floatingRange;

    /**
     * Argument order differs from field order; for example, mirrorColumns comes after the two
     * reference field types. range and floatingRange share a type, so check positions when adding
     * or moving a parameter.
     */
    public RecordsRequestImpl(Long mirrorDbId, DataFormat dataFormat, SynchronizationTable syncTable,
                              Set<String> sysIds, RecordsPage recordsPage, SncEncodedQuery encodedQuery,
                              ReferenceFieldType referenceFieldType, SncReferenceFieldType sncReferenceFieldType, MirrorColumns mirrorColumns,
                              KeyBasedDataProviderService dataProviderService, LastSysIds lastSysIds, Date since, Range<String> range, Range<String> floatingRange) {
        this.mirrorDbId = mirrorDbId;
        // A null dataFormat becomes Optional.empty() rather than null, so getDataFormat can be
        // chained directly.
        this.dataFormat = Optional.ofNullable(dataFormat);
        this.syncTable = syncTable;
        // The set is stored by reference, so later changes the caller makes to it are visible
        // through getSysIds.
        this.sysIds = sysIds;
        this.recordsPage = recordsPage;
        this.dataProviderService = dataProviderService;
        this.mirrorColumns = mirrorColumns;
        this.encodedQuery = encodedQuery;
        this.referenceFieldType = referenceFieldType;
        this.sncReferenceFieldType = sncReferenceFieldType;
        this.lastSysIds = lastSysIds;
        this.since = since;
        // The two ranges are kept as separate values; the constructor neither relates nor checks
        // them.
        this.range = range;
        this.floatingRange = floatingRange;
    }

    private RecordsRequestImpl () {}

    public Long getMirrorDbId() {
        return mirrorDbId;
    }

    public Optional<DataFormat> getDataFormat() {
        return dataFormat;
    }

    public SynchronizationTable getSyncTable() {
        return syncTable;
    }

    public Set<String> getSysIds() {
        return sysIds;
    }

    public RecordsPage getRecordsPage() {
        return recordsPage;
    }

    public KeyBasedDataProviderService getDataProviderService() {
        return dataProviderService;
    }

    public MirrorColumns getMirrorColumns() {
        return mirrorColumns;
    }

    public SncEncodedQuery getEncodedQuery() {
        return encodedQuery;
    }

    public ReferenceFieldType getReferenceFieldType() {
        return referenceFieldType;
    }

    public SncReferenceFieldType getSncReferenceFieldType() {
        return sncReferenceFieldType;
    }

    public LastSysIds getLastSysIds() {
        return lastSysIds;
    }

    public Date getSince() {
        return since;
    }

    public Range<String> getRange() {
        return range;
    }

    public Range<String> getFloatingRange() {
        return floatingRange;
    }
}
