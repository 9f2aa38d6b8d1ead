/*
 * Wraps another RecordsRequest and forwards each of the fourteen getters to it unchanged, so the
 * wrapper answers exactly as the wrapped request does. A subclass can override only the getters it
 * needs to change and inherit the rest. The wrapped request is read on every call, so later
 * changes to it show through.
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

public class DelegatingRecordsRequest implements RecordsRequest {

    /**
     * Stored without a null check, and every getter dereferences it, so it must be non-null.
     */
    private final RecordsRequest recordsRequest;

    /**
     * A new abstract method in RecordsRequest needs a forwarding method here. A new default method
     * would compile but would not reach the wrapped request.
     */
    public DelegatingRecordsRequest(RecordsRequest recordsRequest) {
        this.recordsRequest = recordsRequest;
    }

    @Override
    public Long getMirrorDbId() {
        return recordsRequest.getMirrorDbId();
    }

    @Override
    public Optional<DataFormat> getDataFormat() {
        return recordsRequest.getDataFormat();
    }

    @Override
    public Set<String> getSysIds() {
        return recordsRequest.getSysIds();
    }

    @Override
    public RecordsPage getRecordsPage() {
        return recordsRequest.getRecordsPage();
    }

    @Override
    public KeyBasedDataProviderService getDataProviderService() {
        return recordsRequest.getDataProviderService();
    }

    @Override
    public MirrorColumns getMirrorColumns() {
        return recordsRequest.getMirrorColumns();
    }

    @Override
    public SncEncodedQuery getEncodedQuery() {
        return recordsRequest.getEncodedQuery();
    }

    @Override
    public SynchronizationTable getSyncTable() {
        return recordsRequest.getSyncTable();
    }

    @Override
    public ReferenceFieldType getReferenceFieldType() {
        return recordsRequest.getReferenceFieldType();
    }

    @Override
    public SncReferenceFieldType getSncReferenceFieldType() {
        return recordsRequest.getSncReferenceFieldType();
    }

    @Override
    public LastSysIds getLastSysIds() {
        return recordsRequest.getLastSysIds();
    }

    @Override
    public Date getSince() {
        return recordsRequest.getSince();
    }

    @Override
    public Range<String> getRange() {
        return recordsRequest.getRange();
    }

    @Override
    public Range<String> getFloatingRange() {
        return recordsRequest.getFloatingRange();
    }
}
