/*
 * Fetches the next batch of record keys for one table by handing the fields of a KeysRequest to
 * the request's own data provider service, logging before and after the call. The request's
 * included-columns options are rebuilt into a KeyBasedDataProviderService.IncludeAnotherColumns
 * value for that call. Debug logging adds the last sys ids and the floating range, and trace
 * logging adds the full key list.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.KeysRequest;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class KeysProviderImpl implements KeysProvider {

    @Autowired
    private TaskLogger taskLogger;

    @Override
    public Keys getKeys(KeysRequest request) {
        final String tableName = request.getTable().getName();

        // Each log call passes getClass() as its last argument after the format values. %,d prints
        // the batch size with grouping separators, so 10000 appears as 10,000.
        taskLogger.log("Getting next up to %,d keys of records from %s.",
            request.getBatchSize(), tableName, getClass());
        // The join over the last sys ids is built only when debug logging is on.
        if (taskLogger.isDebugEnabled()) {
            taskLogger.logDebug("Last SysId: %s", StringUtilsExtension.join(request.getLastSysIds(), ","), getClass());
            taskLogger.logDebug("Floating range: %s", request.getFloatingRange(), getClass());
        }

        // SEND REQUEST FOR KEYS
        final Keys keys = request.getDataProviderService().getUpdatedKeys(
            request.getMirrorDbId(),
            request.getTable().getName(),
            request.getEncodedQuery(),
            request.getSince(),
            request.getLastSysIds(),
            request.getBatchSize(),
            request.getTable().getSysColumnsList(),
            request.getRange(),
            request.getFloatingRange(),
            new KeyBasedDataProviderService.IncludeAnotherColumns(
                request.getIncludedAnotherColumns().isIncludeDateColumn(),
                request.getIncludedAnotherColumns().isIncludeIdColumn(),
                request.getIncludedAnotherColumns().getAllColumns()),
            request.getTable().getTablesPrefixes()
        );

        taskLogger.log("%,d keys selected.", keys.getCount(), getClass());
        // Building the full comma-separated key string is skipped unless trace logging is on.
        if (taskLogger.isTraceEnabled()) {
            taskLogger.logTrace(
                "Keys: %s",
                StringUtilsExtension.getNonNullString(keys.getCommaSeparatedKeys()),
                getClass()
            );
        }

        // Returned unchanged. A count of zero is what KeysSplitContext treats as the end of a
        // range.
        return keys;
    }
}
