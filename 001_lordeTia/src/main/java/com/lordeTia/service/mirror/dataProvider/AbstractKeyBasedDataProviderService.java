/*
 * Counts, finds the latest update date of, lists keys of and fetches records from remote tables
 * through SncService, building an encoded query for each request. Each path wraps the caller's
 * SncEncodedQuery in a new QueryProvider and appends an updated-since filter taken from
 * SysColumns; key and record paging then also append a last-sys-id condition and a range. When
 * data archiving is on, restored-record counts from archive tables are added to the updated count,
 * while the max date from the first request is kept. Subclasses can override
 * alwaysIncludeAllSysIdColumn to switch record requests to column lists that contain sys_id.
 * Collaborators are field-injected by Spring and can be replaced through the setters.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.lang.NumberUtils;
import com.lordeTia.ws.AggregateQuery;
import com.lordeTia.ws.AggregateQueryBuilder;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Abstract base whose only overridable hook is alwaysIncludeAllSysIdColumn; every other method is
 * shared by all subclasses.
 */
public abstract class AbstractKeyBasedDataProviderService implements KeyBasedDataProviderService {

    /**
     * Created from the runtime class, so debug output is logged under the concrete subclass name,
     * separately from the task log written through taskLogger.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    protected SncService sncService;

    @Autowired
    protected DataArchivingPlugin dataArchivingPlugin;

    /**
     * Used only by getUpdatedKeys, to check that the last sys ids and the sys column list match in
     * size before a query is built.
     */
    @Autowired
    private LastSysIdVerification lastSysIdVerification;

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    protected SncDateHelper sncDateHelper;

    @Autowired
    protected AggregateQueryBuilder aggregateQueryBuilder;

    /**
     * <p>
     * Decides which variants of the included and excluded column lists
     * are used when requesting records: the ones that always contain
     * the <em>sys_id</em> column or the plain ones.
     * The {@code false} is returned by default.
     * </p>
     *
     * @return {@code true} if the column lists with <em>sys_id</em>
     *  should be used, {@code false} otherwise
     */
    protected boolean alwaysIncludeAllSysIdColumn() {
        return false;
    }

    /**
     * Requests the count without max columns (calculateMax is false) and returns 0 when the
     * response carries no count.
     */
    @Override
    public long getUpdatedCount(Long mirrorDbId, String tableName, SncEncodedQuery encodedQuery, Date updatedSince, SysColumns sysColumns, TableInfo tableInfo) {
        final AggregateResponse updatedCountAndMaxUpdatedDate =
            getUpdatedCountAndMaxUpdatedDateInternal(tableName, encodedQuery, updatedSince, sysColumns, false, tableInfo);
        return updatedCountAndMaxUpdatedDate.getCount() != null ? updatedCountAndMaxUpdatedDate.getCount() : 0;
    }

    /**
     * Gets the updated count and the max of the replication date columns, then optionally adds
     * records restored from the archive since updatedSince. Without a since date no restored
     * filter can be formatted, so the archive step is skipped.
     */
    @Override
    public AggregateResponse getUpdatedCountAndMaxUpdatedDate(Long mirrorDbId, String tableName, SncEncodedQuery encodedQuery,
                                                              Date updatedSince, SysColumns sysColumns,
                                                              boolean isDataArchivingEnabled, TableInfo tableInfo) {

        AggregateResponse response = this.getUpdatedCountAndMaxUpdatedDateInternal(tableName, encodedQuery, updatedSince, sysColumns, true, tableInfo);


        // only when data archiving enabled
        if (isDataArchivingEnabled && updatedSince != null) {
            taskLogger.log("Requesting count of records from {} table restored since {}",
                dataArchivingPlugin.getArchiveLogTableName(), formatDate(updatedSince), this.getClass());

            // The AR algorithm counts rows in one ar_ table per related table; any other algorithm
            // counts entries in the single archive log table.
            if (dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.AR) {

                response = getRestoredCountFromArTable(tableName, updatedSince, response);

            }
            else {
                response = getRestoreCountFromSysArchiveLog(tableName, updatedSince, response);
            }
        }

        return response;
    }

    /**
     * For each table the plugin reports as having an archive table, counts rows of "ar_" plus that
     * name whose sys_archive_restored is at or after the since date. Each count is added to the
     * running total and the max is carried over unchanged. For example, a base count of 10 and two
     * archive tables with 3 and 2 restored rows give 15. An empty table list returns the response
     * as it came in.
     */
    private AggregateResponse getRestoredCountFromArTable(String tableName, Date updatedSince, AggregateResponse response) {
        final ImmutableList<String> tablesHavingArTable = dataArchivingPlugin.tablesHavingArTable(tableName, sncService);
        for (String tableHavingArTable : tablesHavingArTable) {

            final SncEncodedQuery query = new SncEncodedQuery();
            query.andAppend("sys_archive_restored>=" + formatDate(updatedSince));

            final AggregateQuery aggregateQuery = aggregateQueryBuilder.countAggregateQuery("ar_" + tableHavingArTable,
                "sys_archive_restored", query, TableInfo.NO_SYS_SCOPE_COLUMN);

            // requestCount turns a missing count into 0, so the sum below always gets a number for
            // the restored side.
            final AggregateResponse restoredCount = requestCount(aggregateQuery);

            taskLogger.log("Got count of records to restore from {}: {}", "ar_" + tableHavingArTable,
                restoredCount.getCount(), this.getClass());

            // Sum all values for restored
            response = new AggregateResponse(
                NumberUtils.nullSafeLongAdd(response.getCount(), restoredCount.getCount()), response
                .getMax());
        }
        return response;
    }

    /**
     * Counts archive log entries restored since the date whose from_table is one of the table's
     * delete dependencies. With a single dependency such as incident, the condition reads
     * from_table=incident; with several, it uses the IN operator and a comma-joined list.
     */
    private AggregateResponse getRestoreCountFromSysArchiveLog(String tableName, Date updatedSince, AggregateResponse response) {
        SncEncodedQuery query = new SncEncodedQuery();
        final List<String> tables = sncService.getDeleteDependencies(tableName);


        query.andAppend("from_table" + (tables.size() <= 1 ? "=" : "IN" ) +  StringUtilsExtension.join(tables, ","));
        query.andAppend("restored>=" + formatDate(updatedSince));

        AggregateQuery aggregateQuery = aggregateQueryBuilder.countAggregateQuery(dataArchivingPlugin.getArchiveLogTableName(),
            "restored", query, TableInfo.NO_SYS_SCOPE_COLUMN);

        return getRestoredCountResponse(aggregateQuery, response);
    }

    /**
     * Issues the restored-count query and returns a new response whose count is the previous count
     * plus the restored count and whose max is the previous max.
     */
    private AggregateResponse getRestoredCountResponse(AggregateQuery aggregateQuery, AggregateResponse response) {

        final AggregateResponse restoredCount = requestCount(aggregateQuery);

        taskLogger.log("Got count of records to restore: {}", restoredCount.getCount(), this.getClass());

        // Sum all values for restored
        response = new AggregateResponse(
            NumberUtils.nullSafeLongAdd(response.getCount(), restoredCount.getCount()), response
            .getMax());
        return response;
    }

    /**
     * Shared by both count methods. The count is taken over the sys id column, and the replication
     * date columns are passed for a max only when calculateMax is true; otherwise the builder
     * receives null.
     */
    private AggregateResponse getUpdatedCountAndMaxUpdatedDateInternal(String tableName, SncEncodedQuery encodedQuery,
                                                                       Date updatedSince, SysColumns sysColumns, boolean calculateMax, TableInfo tableInfo) {

        Assert.hasLength(tableName, "'table' cannot be null");
        Assert.notNull(encodedQuery, "'query' cannot be null");

        if(taskLogger.isDebugEnabled()) {
            if (updatedSince != null) {
                taskLogger.logDebug("Requesting count of updated records for table {} since {}", tableName, formatDate(updatedSince), this.getClass());
            } else {
                taskLogger.logDebug("Requesting count of updated records for table {}", tableName, this.getClass());
            }
        }

        ImmutableList<String> columnNames;

        // max of the replication date columns is requested only when asked for
        if( calculateMax ) {
            columnNames = sysColumns.getReplicationDateColumns();
        } else {
            columnNames = null;
        }

        // Append updated since to current query
        final QueryProvider queryProvider = new QueryProvider(encodedQuery, sncDateHelper);
        queryProvider.appendUpdatedSince(updatedSince, sysColumns);


        final AggregateQuery aggregateQuery = aggregateQueryBuilder
            .countAndMaxAggregateQuery(tableName, sysColumns.getSysIdColumnName(), columnNames, queryProvider.get(), tableInfo);

        return requestCount(aggregateQuery);
    }

    /**
     * Single entry point for every count request in this class. It logs the target table and the
     * query at debug level, then normalizes a null count to 0L while keeping the returned max, so
     * callers can add counts without null checks.
     */
    AggregateResponse requestCount(AggregateQuery aggregateQuery) {

        if(taskLogger.isDebugEnabled()) {
            taskLogger.logDebug("Counting records in {}.", aggregateQuery.getTableName(), this.getClass());
            taskLogger.logDebug("{}.", aggregateQuery, this.getClass());
        }

        final AggregateResponse result = this.sncService.issueAggregateRequest(aggregateQuery);

        // A missing count is treated as zero
        if(result.getCount() == null) {
            return new AggregateResponse(0L, result.getMax());
        }

        return result;

    }

    /**
     * Returns the raw max value of the replication date columns, filtered by updatedSince, as
     * whatever type the aggregate response holds. Unlike the count paths, it calls the service
     * directly without the null-count normalization.
     */
    @Override
    public Object getMaxUpdatedDate(String tableName, SncEncodedQuery encodedQuery, Date updatedSince, SysColumns sysColumns, TableInfo tableInfo) {
        Assert.hasLength(tableName, "'table' cannot be null");
        Assert.notNull(encodedQuery, "'query' cannot be null");

        if (logger.isDebugEnabled()) {
            if (updatedSince != null) {
                logger.debug("Requesting max. value of {} column updated in table {} since {}",
                    StringUtilsExtension.join(sysColumns.getReplicationDateColumns(), ","), tableName, formatDate(updatedSince));
            } else {
                logger.debug("Requesting max. value of {} column updated in table {}",
                    StringUtilsExtension.join(sysColumns.getReplicationDateColumns(), ","), tableName);
            }
        }

        // Append updated since to current query
        final QueryProvider queryProvider = new QueryProvider(encodedQuery, sncDateHelper);
        queryProvider.appendUpdatedSince(updatedSince, sysColumns);

        final AggregateQuery aggregateQuery = aggregateQueryBuilder.maxAggregateQuery(tableName, sysColumns.getReplicationDateColumns(),
            queryProvider.get(), tableInfo);
        final AggregateResponse response = this.sncService.issueAggregateRequest(aggregateQuery);
        return response.getMax();
    }

    /**
     * Convenience overload that requests only the key columns, passing
     * IncludeAnotherColumns.DISABLED.
     */
    @Override
    public Keys getUpdatedKeys(Long mirrorDbId, String tableName, SncEncodedQuery encodedQuery, Date updatedSince, LastSysIds lastSysIds, Integer pageSize,
                               SysColumnsList sysColumnsList, Range<String> range, Range<String> floatingRange, List<String> tablesPrefixes) {

        return this.getUpdatedKeys(mirrorDbId, tableName, encodedQuery, updatedSince, lastSysIds, pageSize,
            sysColumnsList, range, floatingRange, KeyBasedDataProviderService.IncludeAnotherColumns.DISABLED,
            tablesPrefixes);
    }

    /**
     * Builds one page of keys. The first SysColumns entry supplies the date columns for the
     * updated-since filter. The last sys ids and the range then continue from where the previous
     * page ended, and the service returns at most pageSize keys. pageSize must be positive, and
     * lastSysIds must match sysColumnsList in size.
     */
    @Override
    public Keys getUpdatedKeys(Long mirrorDbId, String tableName, SncEncodedQuery encodedQuery, Date updatedSince,
                               LastSysIds lastSysIds, Integer pageSize, SysColumnsList sysColumnsList,
                               Range<String> range, Range<String> floatingRange,
                               IncludeAnotherColumns includeAnotherColumns, List<String> tablesPrefixes) {
        Assert.hasLength(tableName, "ServiceNow table name cannot be null or empty string");
        Assert.notNull(encodedQuery, "Query cannot be null");
        Assert.notNull(lastSysIds, "LastSysIds cannot be null");
        Assert.isTrue(pageSize != null && pageSize > 0, "PageSize must be greater than 0");

        lastSysIdVerification.assertSameSize(lastSysIds, sysColumnsList);

        final QueryProvider queryProvider = new QueryProvider(encodedQuery, sncDateHelper);

        final SysColumns updateSysColumns = sysColumnsList.get(0);

        queryProvider.appendUpdatedSince(updatedSince, updateSysColumns);
        // A floating range, when present, replaces the fixed range in the query; the fixed range
        // is only logged.
        final Range<String> rangeToAppend = floatingRange != null ? floatingRange : range;

        queryProvider.appendLastSysIdsAndRange(lastSysIds, rangeToAppend, sysColumnsList.getSysIdColumns(), tablesPrefixes);

        final SncEncodedQuery modifiedQuery = queryProvider.get();

        if (logger.isDebugEnabled()) {
            logger.debug("LastSysIds:     {}", StringUtilsExtension.join(lastSysIds, ", "));
            logger.debug("Range:          {}", range);
            logger.debug("Floating range: {}", rangeToAppend);
            logger.debug("Requesting {} keys for {} where {}", String.format("%,d", pageSize), tableName, modifiedQuery.getRawQuery());
        }

        // Written to the task log when delete-strategy debugging is enabled. These messages use
        // printf-style placeholders, unlike the brace placeholders of the debug calls above.
        if (taskLogger.isDebugDeleteStrategyEnabled()) {
            taskLogger.log("LastSysIds: %s", StringUtilsExtension.join(lastSysIds, ", "), this.getClass());
            taskLogger.log("Range: %s", range, this.getClass());
            taskLogger.log("Floating range: %s", rangeToAppend, this.getClass());
            taskLogger.log("Requesting %,d keys for %s where %s", pageSize, tableName, modifiedQuery.getRawQuery(), this.getClass());
        }

        // Optional extra columns: the first replication date column and the literal id column are
        // requested only when the corresponding flags are set. Otherwise null is passed.
        final String dateColumnName = includeAnotherColumns.isIncludeDateColumn()
            ? updateSysColumns.getReplicationDateColumns().getFirst() : null;
        final String idColumnName = includeAnotherColumns.isIncludeIdColumn() ? "id" : null;
        return this.sncService.getKeys(new SncService.GetKeys(mirrorDbId, tableName, pageSize, modifiedQuery,
            sysColumnsList.getSysIdColumnNames(), dateColumnName, idColumnName,
            includeAnotherColumns.getAllColumns()));
    }

    /**
     * Requests up to numberOfKeys keys filtered only by the given query, with no updated-since,
     * last-sys-id or range conditions. The service receives getCopy() of the query rather than the
     * caller's instance.
     */
    @Override
    public Keys getKeys(Long mirrorDbId, String tableName, SncEncodedQuery encodedQuery,
                        SysColumnsList sysColumnsList, Integer numberOfKeys) {
        Assert.hasLength(tableName, "ServiceNow table name cannot be null or empty string");
        Assert.notNull(encodedQuery, "Encoded query cannot be null");

        logger.debug("Requesting keys of records from table={} with encoded query={}.", tableName, encodedQuery.getRawQuery());

        return this.sncService.getKeys(new SncService.GetKeys(mirrorDbId, tableName, numberOfKeys, encodedQuery.getCopy(),
            sysColumnsList.getSysIdColumnNames()));
    }

    /**
     * Formats in UTC with a fixed pattern, so the epoch becomes "1970-01-01 00:00:00". A new
     * SimpleDateFormat is created per call because instances of that class are not thread-safe. A
     * null date cannot be formatted.
     */
    @Deprecated
    protected static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * Converts a one-based page number into a zero-based offset: page 3 with pageSize 50 gives
     * 100. Returns null if either argument is null.
     */
    Integer getFrom(Integer page, Integer pageSize) {
        Integer from = null;
        if (page != null && pageSize != null) {
            from = (page - 1) * pageSize;
        }
        return from;
    }

    /**
     * Exclusive end offset of the same page: page 3 with pageSize 50 gives 100 + 50 = 150. Returns
     * null if either argument is null.
     */
    Integer getTo(Integer page, Integer pageSize) {
        Integer to = null;
        if (page != null && pageSize != null) {
            to = getFrom(page, pageSize) + pageSize;
        }
        return to;
    }

    /**
     * Replaces the injected service instance; the other setters below do the same for their
     * fields.
     */
    public void setSncService(SncService sncService) {
        this.sncService = sncService;
    }


    /**
     * Returns the whole page of records at once, as a RecordList.
     */
    @Override
    public RecordList getDataByLastSysIds(RecordsRequest req) {
        SncService.GetRecords getRecordsReq = prepareDataByLastSysIdsRequest(req);
        return sncService.getRecords(getRecordsReq, req.getMirrorColumns());
    }

    /**
     * Streaming variant: records are handed to responseConsumer, and the service returns the
     * LastSysIds to continue from.
     */
    @Override
    public LastSysIds getDataByLastSysIds(RecordsRequest req,
                                          Consumer<RecordList> responseConsumer) {
        SncService.GetRecords getRecordsReq = prepareDataByLastSysIdsRequest(req);
        return sncService.getRecords(getRecordsReq, req.getMirrorColumns(), responseConsumer);
    }

    /**
     * Builds the record request in a fixed order: updated-since filter, ordering by the sys id
     * columns, then the last-sys-id and range condition. The ordering uses the same sys id columns
     * whose last values drive the continuation condition. As in getUpdatedKeys, a floating range
     * takes precedence over the fixed range.
     */
    SncService.GetRecords prepareDataByLastSysIdsRequest(RecordsRequest req) {
        QueryProvider queryProvider = new QueryProvider(req.getEncodedQuery(), sncDateHelper);
        queryProvider.appendUpdatedSince(req.getSince(), req.getSyncTable().getSysColumns());
        queryProvider.appendOrderBy(req.getSyncTable().getSysColumnsList().getSysIdColumnNames());
        final Range<String> rangeToAppend = req.getFloatingRange() != null ? req.getFloatingRange() : req.getRange();
        queryProvider.appendLastSysIdsAndRange(req.getLastSysIds(), rangeToAppend,
            req.getSyncTable().getSysColumnsList().getSysIdColumns(), req.getSyncTable().getTablesPrefixes());

        // Debug only. It builds two separate queries without the caller's conditions, to log the
        // last-sys-id condition alone and together with the range; neither query is sent.
        if(logger.isDebugEnabled()) {
            final QueryProvider qpLast = new QueryProvider(this.sncDateHelper);
            qpLast.appendLastSysIds(req.getLastSysIds(), req.getSyncTable().getSysColumnsList().getSysIdColumns(),
                req.getSyncTable().getTablesPrefixes());

            final QueryProvider qp = new QueryProvider(this.sncDateHelper);
            qp.appendLastSysIdsAndRange(req.getLastSysIds(), rangeToAppend, req.getSyncTable().getSysColumnsList().getSysIdColumns(),
                req.getSyncTable().getTablesPrefixes());

            logger.debug("LastSysIds:      {}", StringUtilsExtension.join(req.getLastSysIds(), ", "));
            logger.debug("Range:           {}", req.getRange());
            logger.debug("Floating range:  {}", rangeToAppend);
            logger.debug("Query only Last: {}", qpLast.get().getRawQuery());
            logger.debug("Query:           {}", qp.get().getRawQuery());
        }

        // Download and process batch sizes come from the request's records page, and the column
        // lists are chosen by the alwaysIncludeAllSysIdColumn hook.
        return new SncService.GetRecords(req.getMirrorDbId(), req.getSyncTable().getName(),
            queryProvider.get(), req.getRecordsPage().downloadBatchSize(),
            req.getRecordsPage().processBatchSize(), req.getReferenceFieldType(),
            req.getSncReferenceFieldType(), preProcessIncludedColumns(req),
            preProcessExcludedColumns(req), req.getSyncTable().getSpecialExcludedColumns(), req.getSyncTable().getSysColumnsList(),
                req.getDataFormat());
    }

    /**
     * Picks the included column list with or without sys_id, according to the subclass hook.
     */
    private List<String> preProcessIncludedColumns(RecordsRequest req) {
        final SynchronizationTable syncTable = req.getSyncTable();
        return alwaysIncludeAllSysIdColumn() ? syncTable.getIncludedColumnsWithSysId() :
            syncTable.getIncludedColumns();
    }

    /**
     * Picks the matching excluded list, so included and excluded columns always come from the same
     * variant.
     */
    private List<String> preProcessExcludedColumns(RecordsRequest req) {
        final SynchronizationTable syncTable = req.getSyncTable();
        return alwaysIncludeAllSysIdColumn() ? syncTable.getAllColumnsWithoutIncludedWithSysId() :
            syncTable.getAllColumnsWithoutIncluded();
    }

    public void setDataArchivingPlugin(DataArchivingPlugin dataArchivingPlugin) {
        this.dataArchivingPlugin = dataArchivingPlugin;
    }

    public void setLastSysIdVerification(LastSysIdVerification lastSysIdVerification) {
        this.lastSysIdVerification = lastSysIdVerification;
    }

    public void setTaskLogger(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }
}
