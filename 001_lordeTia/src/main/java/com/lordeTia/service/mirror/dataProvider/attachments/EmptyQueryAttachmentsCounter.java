/*
 * Counts attachment records linked to a table by name, ignoring any filter on that table's own
 * records. It sends the attachment table query table_name=<tableName>, together with the since
 * date, through the table data provider. It uses the attachment table's own name, sys columns and
 * table info.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncTables;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class EmptyQueryAttachmentsCounter {

    private final KeyBasedDataProviderService dataProviderForTables;

    @Autowired
    public EmptyQueryAttachmentsCounter(@Qualifier("keyBasedDataProviderServiceForTables") KeyBasedDataProviderService dataProviderForTables) {
        this.dataProviderForTables = dataProviderForTables;
    }

    public AggregateResponse count(Long mirrorDbId, String tableName, Date since, boolean requestMaxDate) {
        SynchronizationTable sysAttachmentTable = SncTables.SYS_ATTACHMENT;
        // When requestMaxDate is set, a single provider call returns both the count and the extra
        // aggregate inside one AggregateResponse.
        if (requestMaxDate) {
            return dataProviderForTables.getUpdatedCountAndMaxUpdatedDate(mirrorDbId, sysAttachmentTable.getName(), new SncEncodedQuery("table_name=" + tableName), since, sysAttachmentTable.getSysColumns(), false, sysAttachmentTable.getTableInfo());
        }
        long updatedCount = dataProviderForTables.getUpdatedCount(mirrorDbId, sysAttachmentTable.getName(), new SncEncodedQuery("table_name=" + tableName), since, sysAttachmentTable.getSysColumns(), sysAttachmentTable.getTableInfo());
        // Only the count is fetched on this path, so the second AggregateResponse argument is
        // null.
        return new AggregateResponse(updatedCount, null);
    }
}
