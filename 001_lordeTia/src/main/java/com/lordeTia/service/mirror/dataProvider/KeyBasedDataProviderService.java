/*
 * Declares what each key-based data provider must do: fetch record keys (all of them, or only
 * those updated since a date and after given last sys ids), fetch full records for a set of keys,
 * count updated and deleted rows, and page through records by last sys ids. Through
 * GenericStrategy, each provider in this package answers supports for its own kind of entity, so
 * one can be picked per table, view, archive, backup or attachment. One getDataByLastSysIds form
 * returns a single record list. The other hands each page to a consumer and returns the last sys
 * ids it reached.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.strategy.GenericStrategy;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

public interface KeyBasedDataProviderService extends GenericStrategy {

    Keys getKeys(Long mirrorDbId, String tableName, SncEncodedQuery sncEncodedConditionsQuery, SysColumnsList sysColumnsList, Integer maxRecords);
    Keys getUpdatedKeys(Long mirrorDbId, String tableName, SncEncodedQuery sncEncodedQuery, Date updatedSince, LastSysIds lastSysIds, Integer maxRecords, SysColumnsList orderBySysColumnList, Range<String> range, Range<String> floatingRange, List<String> tablePrefixes);
    /**
     * Differs from the overload above only by IncludeAnotherColumns; passing
     * IncludeAnotherColumns.DISABLED asks for no extra date, id or named columns.
     */
    Keys getUpdatedKeys (Long mirrorDbId, String tableName, SncEncodedQuery query, Date updatedSince, LastSysIds lastSysIds, Integer pageSize, SysColumnsList orderBySysColumnsList, Range<String> range, Range<String> floatingRange, IncludeAnotherColumns includeAnotherColumns, List<String> tablePrefixes);
    /**
     * sysIdsForQuery carries the keys as one string; the views provider combines it with the table
     * prefixes to build the record query.
     */
    RecordList getDataByKeys(Long mirrorDbId, MirrorColumns mirrorColumns, String tableName, List<String> tablePrefixes, String sysIdsForQuery, int pageSize, SncEncodedQuery query, Collection<String> excludeColumns, SysColumns sysColumns, ReferenceFieldType refFieldType, SncReferenceFieldType sncRefType, ImmutableList<String> mirrorIdSpecialExcludedTableColumnNames, DataFormat backupFormat);
    long getUpdatedCount (Long mirrorDbId,String table, SncEncodedQuery query, Date updatedOnSince, SysColumns columns, TableInfo tableInfo);
    Object getMaxUpdatedDate(String table, SncEncodedQuery query, Date updatedOnSince, SysColumns columns, TableInfo tableInfo);
    /**
     * Returns both figures in one AggregateResponse; the full-view provider fills only the count
     * and leaves the date null.
     */
    AggregateResponse getUpdatedCountAndMaxUpdatedDate(Long mirrorDbId, String table, SncEncodedQuery query, Date updatedOnSince,SysColumns columns, boolean dataArchivingEnabled, TableInfo tableInfo);
    DeletedCount getDeletedCount(Long mirrorDbId, String tableName, List<String> deleteDependencies, Date sysUpdatedOnSince, boolean dataArchivingEnabled, TableInfo tableInfo);
    RecordList getDataByLastSysIds(RecordsRequest req);
    LastSysIds getDataByLastSysIds(RecordsRequest req, Consumer<RecordList> processDataFunction);

    /**
     * Immutable holder telling getUpdatedKeys whether to fetch a date column, an id column and a
     * list of further columns alongside the keys.
     */
    class IncludeAnotherColumns {
        public static final IncludeAnotherColumns DISABLED = new IncludeAnotherColumns(false, false, ImmutableList.of());
        private final boolean includeDateColumn;
        private final boolean includeIdColumn;
        private final ImmutableList<String> allColumns;
        public IncludeAnotherColumns(boolean date, boolean id, ImmutableList<String> all) {
            includeDateColumn = date; includeIdColumn = id; allColumns = all;
        }
        public boolean isIncludeDateColumn() { return includeDateColumn; }
        public boolean isIncludeIdColumn() { return includeIdColumn; }
        public ImmutableList<String> getAllColumns() { return allColumns; }
    }
}
