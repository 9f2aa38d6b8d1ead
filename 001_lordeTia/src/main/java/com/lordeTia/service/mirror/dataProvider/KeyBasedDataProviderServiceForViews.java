/*
 * Provides records from views synchronised in FULL mode. Records are fetched with a key query
 * built from table prefixes and keys. The updated count comes from the base class with no max
 * date. Any request for a deleted count fails with an exception.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.DataByKeysQueryBuilder;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KeyBasedDataProviderServiceForViews extends AbstractKeyBasedDataProviderService {

    /**
     * Turns the table prefixes and keys into the encoded query text that getDataByKeys sends.
     */
    @Autowired
    private DataByKeysQueryBuilder dataByKeysQueryBuilder;
    @Autowired
    private ExcludedColumnsForViewsProcessor excludedColumnsForViewsProcessor;

    /**
     * Answers true to the base-class hook, like the incremental-view provider.
     */
    @Override
    protected boolean alwaysIncludeAllSysIdColumn() {
        return true;
    }

    @Override
    public DeletedCount getDeletedCount(Long mirrorDbId, String sncTableName, List<String> parentTables, Date since, boolean dataArchivingEnabled,
                                        TableInfo tableInfo) {
        // Every deleted-count request for a full view throws, so callers must not ask for
        // deletions on views.
        throw new LordeTiaException("LordeTia does not support deleting records in views. [deletedCount]");
    }

    @Override
    public RecordList getDataByKeys(Long mirrorDbId, MirrorColumns columns, String tableName, List<String> tablePrefixes, String commaSeparatedKeys, int pageSize, SncEncodedQuery encodedQuery, Collection<String> excludeColumns, SysColumns sysColumns, ReferenceFieldType referenceFieldType, SncReferenceFieldType sncReferenceFieldType, ImmutableList<String> specialExcludedColumns, DataFormat dataFormat) {
        // A null reference field type falls back to SYS_IDS, and that value is then used both to
        // rework the excluded columns and in the record request.
        if (referenceFieldType == null) {
            // Use a default reference field type
            referenceFieldType = ReferenceFieldType.SYS_IDS;
        }
        // Excluded columns are reworked for this view and reference type, as in the
        // incremental-view provider.
        Set<String> columnsToExcludeProcessed = excludedColumnsForViewsProcessor.prepareExcludedColumns(tableName, referenceFieldType, excludeColumns);
        // The record query is built only from the table prefixes and the comma-separated keys.
        SncEncodedQuery query = new SncEncodedQuery(dataByKeysQueryBuilder.buildSncEncodedQuery(tablePrefixes, commaSeparatedKeys));
        SncService.GetRecords getRecords = new SncService.GetRecords(mirrorDbId, tableName, query, pageSize, referenceFieldType, sncReferenceFieldType, null, columnsToExcludeProcessed, dataFormat);
        return sncService.getRecords(getRecords, columns.getCopy());
    }

    @Override
    public AggregateResponse getUpdatedCountAndMaxUpdatedDate(Long mirrorDbId, String table, SncEncodedQuery query, Date updatedOnSince, SysColumns columns, boolean dataArchivingEnabled,
                                                              TableInfo tableInfo) {
        // Only the count is computed; the max updated date in the response is always null for full
        // views.
        long updatedCount = super.getUpdatedCount(mirrorDbId, table, query, updatedOnSince, columns, tableInfo);

        return new AggregateResponse(updatedCount, null);
    }

    @Override
    public boolean supports(Object type) {
        // Only views set to FULL synchronisation match.
        return type instanceof SnowViewEntity && ((SnowViewEntity) type).getSynchronizationType() == ViewSynchronizationType.FULL;
    }

}
