/*
 * Records request that delegates everything to a wrapped request except the set of sys ids, which
 * it replaces with the set given at construction.
 */
package com.lordeTia.service.mirror.replication.impl.data_archive;

import com.lordeTia.service.mirror.replication.DelegatingRecordsRequest;
import com.lordeTia.service.mirror.replication.RecordsRequest;

import java.util.Set;

public class DataArchiveRecordsRequest extends DelegatingRecordsRequest {

    private final Set<String> sysIds;

    public DataArchiveRecordsRequest(RecordsRequest recordsRequest, Set<String> sysIds) {
        super(recordsRequest);
        this.sysIds = sysIds;
    }

    @Override
    public Set<String> getSysIds() {
        return sysIds;
    }

}
