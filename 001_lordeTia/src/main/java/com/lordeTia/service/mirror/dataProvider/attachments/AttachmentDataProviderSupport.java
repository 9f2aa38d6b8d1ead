/*
 * Fetches one page of attachment records that belong to a named table. The page is limited to
 * records updated since a date, records after a last sys id and records within a key range, and it
 * is ordered by sys id for paging.
 */
package com.lordeTia.service.mirror.dataProvider.attachments;

import com.google.common.collect.Range;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncColumns;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncTables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentDataProviderSupport {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final SncService sncService;
    private final SncDateHelper sncDateHelper;

    @Autowired
    public AttachmentDataProviderSupport(SncService sncService, SncDateHelper sncDateHelper) {
        this.sncService = sncService;
        this.sncDateHelper = sncDateHelper;
    }

    /**
     * Builds the query in steps with QueryProvider. It starts from table_name=<tableName>, adds
     * the updated-since condition, then adds the continuation after lastSysId together with the
     * range, and finally orders by the sys id column. Each step appends to the same provider, and
     * get() returns the combined encoded query. pageSize caps the number of records returned.
     */
    public RecordList getUpdatedDataFromAttachmentTable(Long mirrorDbId, String tableName, Collection<String> includeColumns, MirrorColumns mirrorColumns,
                                                        Date since, String lastSysId, Integer pageSize, Range<String> range) {
        // The sys columns are taken from the attachment table, not from tableName, because every
        // condition here is applied to attachment records.
        SysColumns sysColumns = SncTables.SYS_ATTACHMENT.getSysColumns();
        QueryProvider queryProvider = new QueryProvider(new SncEncodedQuery("table_name=" + tableName), sncDateHelper);
        queryProvider.appendUpdatedSince(since, sysColumns);
        queryProvider.appendLastSysIdsAndRange(LastSysIds.from(lastSysId), range, SysColumnsList.from(sysColumns).getSysIdColumns(), new ArrayList<>());
        queryProvider.appendOrderBy(sysColumns.getSysIdColumnName());
        SncEncodedQuery modifiedQuery = queryProvider.get();
        logger.debug("Requesting {} records from table={} where sys_id > {}", pageSize, SncTables.SYS_ATTACHMENT.getName(), lastSysId);
        // Only includeColumns are requested. The rest of the attachment column set, computed by
        // CollectionUtils.subtract, is passed as the complementary argument. For example, if the
        // set is {a, b, c} and includeColumns is {a}, the complementary argument is {b, c}.
        SncService.GetRecords getRecords = new SncService.GetRecords(mirrorDbId, SncTables.SYS_ATTACHMENT.getName(), modifiedQuery,
                pageSize, ReferenceFieldType.SYS_IDS, SncReferenceFieldType.SYS_IDS, includeColumns,
                CollectionUtils.subtract(SncColumns.SYS_ATTACHMENT, includeColumns), null);

        return sncService.getRecords(getRecords, mirrorColumns.getCopy());
    }
}
