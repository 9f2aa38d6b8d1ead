/*
 * Serves incrementally synchronised views by passing each overridden operation to the tables
 * provider, adjusting arguments on the way in and checking results on the way out. Updated keys
 * are always ordered by the default sys columns list. Excluded columns are reworked by the view
 * processor before records are fetched. Record lists from both the by-keys and the last-sys-ids
 * paths are checked for duplicate sys ids. The remaining operations are inherited.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.RecordListColumnProvider;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("keyBasedDataProviderServiceForIncrementalLoadViews")
public class KeyBasedDataProviderServiceForIncrementalLoadViews extends AbstractKeyBasedDataProviderService {

    /**
     * Qualified by bean name so that the plain tables provider is injected, not a subclass such as
     * the archives provider, which is also a KeyBasedDataProviderService.
     */
    @Autowired
    @Qualifier("keyBasedDataProviderServiceForTables")
    private KeyBasedDataProviderService dataProviderForTables;
    @Autowired
    private RecordListColumnProvider recordListColumnProvider;
    @Autowired
    private ExcludedColumnsForViewsProcessor excludedColumnsForViewsProcessor;

    @Override
    public AggregateResponse getUpdatedCountAndMaxUpdatedDate(Long mirrorDbId, String table, SncEncodedQuery query, Date updatedOnSince,SysColumns columns, boolean dataArchivingEnabled, TableInfo tableInfo) {
        // Always passes false for the data archiving flag, whatever the caller asked for.
        return dataProviderForTables.getUpdatedCountAndMaxUpdatedDate(mirrorDbId, table, query, updatedOnSince, columns, false,  tableInfo);
    }

    /**
     * Unlike the aggregate call above, this passes the caller's data archiving flag through
     * unchanged.
     */
    @Override
    public DeletedCount getDeletedCount(Long mirrorDbId, String tableName, List<String> deleteDependencies, Date sysUpdatedOnSince, boolean dataArchivingEnabled, TableInfo tableInfo) {
        return dataProviderForTables.getDeletedCount(mirrorDbId, tableName, deleteDependencies, sysUpdatedOnSince, dataArchivingEnabled, tableInfo);
    }

    @Override
    public Keys getUpdatedKeys(Long mirrorDbId, String tableName, SncEncodedQuery sncEncodedQuery, Date updatedSince, LastSysIds lastSysIds, Integer pageSize, SysColumnsList orderBySysColumnList, Range<String> range, Range<String> floatingRange, List<String> tablePrefixes) {
        // Views are always ordered by the default sys columns list
        return dataProviderForTables.getUpdatedKeys(mirrorDbId, tableName, sncEncodedQuery, updatedSince, lastSysIds, pageSize, SysColumnsList.getDefaultList(), range, floatingRange, tablePrefixes);
    }

    /**
     * Answers true to the base-class hook, as the full-view provider does.
     */
    @Override
    protected boolean alwaysIncludeAllSysIdColumn() {
        return true;
    }

    @Override
    public RecordList getDataByKeys(
            Long mirrorDbId, MirrorColumns mirrorColumns, String tableName, List<String> tablePrefixes,
            String sysIdsForQuery, int chunkSize, SncEncodedQuery filter, Collection<String> excludedColumns,
            SysColumns columns, ReferenceFieldType refFieldType,
            SncReferenceFieldType sncRefType, ImmutableList<String> mirrorIdSpecialExcludedTableColumnNames, DataFormat backupFormat) {
        // The caller's excluded columns are first reworked for this view and reference field type.
        // The reworked set, and not the original collection, is what goes to the tables provider.
        Set<String> columnsToExclude = excludedColumnsForViewsProcessor.prepareExcludedColumns(tableName, refFieldType, excludedColumns);
        RecordList data = dataProviderForTables.getDataByKeys(
                mirrorDbId,
                mirrorColumns,
                tableName,
                tablePrefixes,
                sysIdsForQuery,
                chunkSize,
                filter,
                columnsToExclude,
                columns,
                refFieldType,
                sncRefType,
                mirrorIdSpecialExcludedTableColumnNames,
                backupFormat
        );
        // Each page fetched by keys is checked for repeated sys ids against the given sys columns
        // before it is returned.
        recordListColumnProvider.checkForDuplicateSysId(data, columns);
        return data;
    }

    @Override
    public RecordList getDataByLastSysIds(RecordsRequest req) {
        RecordList records = dataProviderForTables.getDataByLastSysIds(req);

        // The sys columns for the check come from the request's sync table, because this path
        // takes no separate SysColumns argument.
        recordListColumnProvider.checkForDuplicateSysId(records, req.getSyncTable().getSysColumns());

        return records;
    }

    @Override
    public boolean supports(Object type) {
        // Only views set to INCREMENTAL synchronisation match; FULL views go to the views
        // provider.
        return type instanceof SnowViewEntity && ((SnowViewEntity) type).getSynchronizationType() == ViewSynchronizationType.INCREMENTAL;
    }
}
