/*
 * Answers an aggregate request for one key range by turning the range into a range query on the
 * sys id column of the keys table's first sys-column set. It then asks the context's data provider
 * for the updated count and the maximum update date, passing the job's archiving flag and the
 * table info. The request and its count and maximum are logged, and the provider's response is
 * returned unchanged.
 */
package com.lordeTia.service.mirror.replication.impl.fast_delete;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.ws.requests.SncEncodedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AggregateProviderImpl implements AggregateProvider {

    @Autowired
    private TaskLogger taskLogger;

    @Override
    public AggregateResponse getAggregate(Range<String> range, ReplicationContext ctx) {
        KeyBasedDataProviderService dataProvider = ctx.getDataProviderService();
        KeysTable keysTable = ctx.getKeysTable();
        String tableName = keysTable.getName();
        // Only the first entry of the sys-columns list is used, and get(0) fails if that list is
        // empty.
        SysColumns sysColumns = keysTable.getSysColumnsList().get(0);
        SncEncodedQuery query = QueryProvider.createRangeQueryRange(range, sysColumns.getSysIdColumnName());
        boolean archived = ctx.getJobData().getDataArchivingSupport().isArchived();

        taskLogger.log("Requesting count and max from %s.", tableName, getClass());
        var response = dataProvider.getUpdatedCountAndMaxUpdatedDate(ctx.getJobData().getSync().getMirrorDbPriorityId(), tableName, query, null, sysColumns, archived, keysTable.getTableInfo());
        // The count is formatted with grouping separators, so 12345 is logged as 12,345.
        taskLogger.log("Got count and max from %s: %,d, %s", tableName, response.getCount(), response.getMax(), getClass());
        return response;
    }
}
