/*
 * Builds the same records-by-last-sys_ids request as the tables provider, and only adds the
 * leave-unprocessed flag, so all other request settings come from the parent class.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.ws.SncService;

/**
 * Data provider for tables whose record requests leave the records unprocessed.
 */
public abstract class AbstractKeyBasedDataProviderServiceForBackups extends AbstractKeyBasedDataProviderServiceForTables {
    @Override
    SncService.GetRecords prepareDataByLastSysIdsRequest(RecordsRequest req) {
        SncService.GetRecords getRecordsReq = super.prepareDataByLastSysIdsRequest(req);
        getRecordsReq.setLeaveUnprocessed(true);
        return getRecordsReq;
    }
}
