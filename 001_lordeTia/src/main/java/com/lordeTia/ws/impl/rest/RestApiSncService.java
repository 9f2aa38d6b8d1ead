/*
 * Implements SncService over a REST client: record, key, attachment and aggregate reads are built
 * here as request objects and sent through restApiTemplate, while table, view, index and rotation
 * lookups are handed to finder beans together with tableAccess. Both restApiTemplate and
 * tableAccess come from setters rather than injection, so they must be set before any service
 * method runs. snowWSObjectsNames turns the logical keys "view", "integrationPool", "attachments"
 * and "deletedRecords" into real table names. Record downloads always build the request in
 * prepareApiRequest, and the parsing setup is then chosen by the result class picked in
 * getTargetClass.
 */
package com.lordeTia.ws.impl.rest;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.AttachmentRecordList;
import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.dto.snc.HasIndexResult;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.ObjectIdentifier;
import com.lordeTia.dto.snc.ObjectIdentifierList;
import com.lordeTia.dto.snc.ObjectNameList;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.StringRecordList;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.dto.snc.ViewList;
import com.lordeTia.dto.snc.rotation.TableRotationGroup;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.cache.CachedObjectWrapper;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.AggregateQuery;
import com.lordeTia.ws.AggregateQueryBuilder;
import com.lordeTia.ws.Descendants;
import com.lordeTia.ws.FindSncObjectConfig;
import com.lordeTia.ws.InsertResponse;
import com.lordeTia.ws.ServiceNowApiTemplate;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.impl.common.KeysFinder;
import com.lordeTia.ws.impl.common.SncIndexesFinder;
import com.lordeTia.ws.impl.common.SncRotationFinder;
import com.lordeTia.ws.impl.common.SncTablesFinder;
import com.lordeTia.ws.impl.common.SncViewsFinder;
import com.lordeTia.ws.impl.common.SysDbObjectTablesFinder;
import com.lordeTia.ws.impl.common.TableAccess;
import com.lordeTia.ws.requests.RequestType;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.rest.AggregateRestApiRequest;
import com.lordeTia.ws.requests.rest.GetRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;
import com.lordeTia.ws.requests.rest.attachment.GetAttachmentBatchRequest;
import com.lordeTia.ws.requests.rest.attachment.GetAttachmentRestApiRequest;
import com.lordeTia.ws.unmarshaller.data.RecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.StringRecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;

public class RestApiSncService implements SncService {

    private static final Logger logger = LoggerFactory.getLogger(RestApiSncService.class);

    /**
     * Stays null until setRestApiTemplate is called, and every REST request in this class passes
     * through it.
     */
    private ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> restApiTemplate;

    /**
     * Lookup from a logical key to a table name, and a missing key yields whatever Map.get returns
     * for it.
     */
    @Resource
    protected Map<String, String> snowWSObjectsNames;
    /**
     * The column counted by the aggregate in getDeletedCount.
     */
    private static final String DOCUMENT_KEY = "documentkey";

    @Autowired
    private SncTablesFinder sncTablesFinder;

    @Autowired
    private SncViewsFinder sncViewsFinder;

    @Autowired
    private SncIndexesFinder sncIndexesFinder;

    @Autowired
    private SncRotationFinder sncRotationFinder;

    @Autowired
    private SysDbObjectTablesFinder sysDbObjectTablesFinder;

    @Autowired
    private CacheService cacheService;

    /**
     * Set only through setTableAccess, and passed on to each finder call and to the dictionary
     * reads.
     */
    private TableAccess tableAccess;

    /**
     * Built directly rather than injected, and in getKeys it receives this service so that it can
     * send its own requests back through it.
     */
    private final KeysFinder keysFinder = new KeysFinder();

    @Autowired
    private AggregateQueryBuilder aggregateQueryBuilder;

    @Override
    public ObjectNames findTableNames() {

        // The supplier only reads dictionary table names through tableAccess, and the wrapper also
        // supplies the cachedAt time returned alongside the names.
        CachedObjectWrapper<List<String>> tableNames = cacheService.cacheTableNames(() -> tableAccess.getTablesNamesFromDictionary());

        return new ObjectNames(tableNames.getObject(), tableNames.getCachedAt());
    }

    @Override
    public ObjectNames findViewNames() {

        CachedObjectWrapper<List<String>> names = cacheService.cacheViewNames(() -> {

            // Queries the table mapped under "view" and asks only for name and sys_id, which keeps
            // each page small.
            GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("view"));

            request.setSysparmFields("name", "sys_id");
            // Fetched with sys_id paging rather than a single call, the same mechanism
            // getRecordsUsingBatching uses.
            ObjectNameList objectNameList = restApiTemplate.callUsingSysIdPaging(request, ObjectNameList.class);
            return objectNameList.getObjectNames();

        });

        return new ObjectNames(names.getObject(), names.getCachedAt());
    }

    @Override
    public String insertToIntegrationPool(Map<String, Object> dataToInsert) {

        InsertResponse response = tableAccess.insertData(snowWSObjectsNames.get("integrationPool"), dataToInsert);
        // A null insert response gives a null sys_id instead of an exception, so callers must
        // handle null.
        return response != null ? response.getSysId() : null;
    }

    @Override
    @Cacheable("indexesCache")
    public Indexes getIndexes(String tableName) {

        return sncIndexesFinder.getIndexes(tableName, tableAccess);
    }

    @Override
    public HasIndexResult hasIndexOn(List<String> tableNames, String columnName) {

        return sncIndexesFinder.hasIndexOn(tableNames, columnName, tableAccess);
    }

    @Override
    @Cacheable("displayValuesOverridesCache")
    public DictionaryOverrides getDisplayValuesFromDictionaryEntryOverrides() {

        // Restricts the read to override entries whose display_override flag equals 1.
        SncEncodedQuery query = new SncEncodedQuery("display_override=1");
        return tableAccess.getOverridesFromDictionaryEntryOverride(query);
    }

    @Override
    public TableList getTablesWithoutColumns() {

        return sysDbObjectTablesFinder.findAll(tableAccess);
    }

    @Override
    public Table findTable(String tableName) {

        return sncTablesFinder.findTable(tableName, tableAccess);
    }

    @Override
    public TableList findTables(List<String> names, FindSncObjectConfig config) {

        return sncTablesFinder.findTables(names, config, tableAccess);
    }

    @Override
    public Keys getKeys(GetKeys request) {

        // Asking for either a date or an id column sends the whole request to KeysFinder and skips
        // the sys_id-only path below.
        boolean requestingAdditionalColumns = request.getDateColumnToFetch() != null || request.getIdColumnToFetch() != null;

        Keys keys;

        if (!requestingAdditionalColumns) {

            GetRestApiRequest apiRequest = new GetRestApiRequest(request.getTableName());
            apiRequest.setRequestType(RequestType.GET_KEYS);

            String rawEncodedQuery;

            if (request.getOrderBy() != null && !request.getOrderBy().isEmpty()) {

                // Works on a copy so that appending ORDERBY does not change the caller's query;
                // for example, orderBy ["sys_created_on","sys_id"] appends "sys_created_on,sys_id"
                // to every sub-query.
                SncEncodedQuery encodedQuery = request.getEncodedQuery().getCopy();
                encodedQuery.andAppendToAllSubQueries("ORDERBY", StringUtilsExtension.join(request.getOrderBy(), ","));

                rawEncodedQuery = encodedQuery.getRawQuery();
            } else {

                rawEncodedQuery = request.getEncodedQuery().getRawQuery();
            }

            apiRequest.setSysparmQuery(rawEncodedQuery);
            // Only sys_id is fetched, and the limit equals the number of keys requested, so one
            // call returns at most that many keys.
            apiRequest.setSysparmFields("sys_id");

            apiRequest.setLimit(request.getNumberOfKeys());

            keys = restApiTemplate.call(apiRequest, Keys.class);

        } else {

            keys = keysFinder.requestKeysWithAdditionalColumns(request, this);
        }

        return keys;
    }

    @Override
    public RecordList getRecords(GetRecords request, MirrorColumns columns) {

        // A batch size of exactly 0 returns an empty list at once without any request, typed
        // StringRecordList when leaveUnprocessed is set and carrying the given columns; a null
        // batch size does not take this path.
        if (request.downloadBatchSize() != null && request.downloadBatchSize() == 0) {

            RecordList recordList = request.isLeaveUnprocessed() ? new StringRecordList() : new RecordList();
            recordList.setColumns(columns);
            return recordList;
        }

        // Passes a null target class so that getTargetClass chooses it, and batching is false, so
        // the request is a single call.
        return getRecordsInternal(request, columns, null, false);
    }

    @Override
    public LastSysIds getRecords(GetRecords metadata, MirrorColumns columnsToSync, Consumer<RecordList> responseConsumer) {

        // Streams each parsed RecordList to the consumer and returns the LastSysIds the template
        // reports.
        return getRecordsInternal(metadata, columnsToSync, responseConsumer);
    }

    @Override
    public RecordList getRecordsUsingBatching(GetRecords request, MirrorColumns columns) {

        // Same setup as getRecords, but sent with sys_id paging instead of a single call.
        return getRecordsInternal(request, columns, null, true);
    }

    private LastSysIds getRecordsInternal(GetRecords request,
                                          MirrorColumns columns,
                                          Consumer<RecordList> responseConsumer) {

        GetRestApiRequest apiRequest = prepareApiRequest(request, columns);

        // This path always uses the RecordList parsing setup, even when leaveUnprocessed is set.
        RecordListUnmarshallerData unmarshallerData = new RecordListUnmarshallerData(request.getMirrorDbId(),
                                                                                     request.getTableName(),
                                                                                     columns,
                                                                                     request.getReferenceFieldType(),
                                                                                     request.getSncReferenceFieldType(),
                                                                                     request.getSpecialExcludedColumns(),
                                                                                     request.getSysColumnsList(),
                                                                                     request.processBatchSize(),
                                                                                     request.getDataFormat());

        return restApiTemplate.call(apiRequest, RecordList.class, unmarshallerData, responseConsumer);
    }

    private RecordList getRecordsInternal(GetRecords metadata, MirrorColumns columns, Class<? extends RecordList> targetClass, boolean batching) {

        // An explicit class such as AttachmentRecordList is kept, and only null is resolved from
        // leaveUnprocessed.
        targetClass = getTargetClass(metadata, targetClass);

        GetRestApiRequest apiRequest = prepareApiRequest(metadata, columns);
        // The parsing setup follows the resolved class, so it must be chosen after getTargetClass.
        UnmarshallerData unmarshallerData = getUnmarshallerData(metadata, columns, targetClass);

        if (batching) {
            return restApiTemplate.callUsingSysIdPaging(apiRequest, targetClass, unmarshallerData);
        }

        return restApiTemplate.call(apiRequest, targetClass, unmarshallerData);
    }

    private GetRestApiRequest prepareApiRequest(GetRecords metadata, MirrorColumns columns) {

        GetRestApiRequest apiRequest = new GetRestApiRequest(metadata.getTableName());
        apiRequest.setRequestType(RequestType.GET_RECORDS);

        // The limit is set only when a batch size is given; otherwise the template's own default
        // applies.
        if (metadata.downloadBatchSize() != null) {
            apiRequest.setLimit(metadata.downloadBatchSize());
        }

        // includedColumns wins and replaces the field list, otherwise the mirror columns' original
        // names are added, and when both are null no field list is sent.
        if (metadata.getIncludedColumns() != null) {

            apiRequest.setSysparmFields(metadata.getIncludedColumns());

        } else if (columns != null) {

            apiRequest.addSysparmFields(columns.getOriginalNames());
        }

        if (metadata.getReferenceFieldType() != null) {
            apiRequest.setReferenceFieldType(metadata.getSncReferenceFieldType());
        }

        // A null or empty query is left unset rather than sent as an empty filter.
        if (metadata.getEncodedQuery() != null && !metadata.getEncodedQuery().isEmpty()) {
            apiRequest.setSysparmQuery(metadata.getEncodedQuery().getRawQuery());
        }

        // The offset is applied only when present, so a request without one starts from the first
        // record.
        if (metadata.getOffset() != null) {
            apiRequest.setOffset(metadata.getOffset());
        }
        return apiRequest;
    }

    private static Class<? extends RecordList> getTargetClass(GetRecords metadata, Class<? extends RecordList> targetClass) {

        if (targetClass == null) {

            // leaveUnprocessed selects StringRecordList and otherwise RecordList is used.
            targetClass = metadata.isLeaveUnprocessed() ? StringRecordList.class : RecordList.class;
        }

        return targetClass;
    }

    private static UnmarshallerData getUnmarshallerData(GetRecords metadata, MirrorColumns columns, Class<? extends RecordList> targetClass) {

        UnmarshallerData unmarshallerData;

        // An identity check, so only StringRecordList itself gets the string setup, and any other
        // class, AttachmentRecordList included, gets the RecordList setup.
        if (targetClass == StringRecordList.class) {

            unmarshallerData = new StringRecordListUnmarshallerData(metadata.getTableName(), columns, metadata.getSysColumnsList(), metadata.processBatchSize());
        } else {

            unmarshallerData = new RecordListUnmarshallerData(metadata.getMirrorDbId(),
                                                              metadata.getTableName(),
                                                              columns,
                                                              metadata.getReferenceFieldType(),
                                                              metadata.getSncReferenceFieldType(),
                                                              metadata.getSpecialExcludedColumns(),
                                                              metadata.getSysColumnsList(),
                                                              metadata.processBatchSize(),
                                                              metadata.getDataFormat());
        }

        return unmarshallerData;
    }

    @Override
    public RecordList getAttachments(GetRecords metadata) {

        // No mirror columns are passed, so the fields come only from includedColumns, and the
        // result class is fixed to AttachmentRecordList.
        return getRecordsInternal(metadata, null, AttachmentRecordList.class, false);
    }

    @Override
    public AttachmentRecordList getAttachment(String sysId) {

        GetAttachmentRestApiRequest req = new GetAttachmentRestApiRequest(sysId);

        // Fixed parsing setup: no mirror database id, empty columns, references as sys_ids, no
        // excluded columns, the default system column list, process batch size 0 and no data
        // format.
        RecordListUnmarshallerData unmarshallerData = new RecordListUnmarshallerData(null,
                snowWSObjectsNames.get("attachments"),
                MirrorColumns.empty(),
                ReferenceFieldType.SYS_IDS,
                SncReferenceFieldType.SYS_IDS,
                ImmutableList.of(),
                SysColumnsList.getDefaultList(),
                0,
                Optional.empty());

        return restApiTemplate.call(req, AttachmentRecordList.class, unmarshallerData);
    }

    @Override
    public AttachmentRecordList getAttachments(List<String> sysIds) {

        // Fetches many attachments in one request, parsed with the same fixed setup as the
        // single-attachment call.
        GetAttachmentBatchRequest req = new GetAttachmentBatchRequest(sysIds);

        RecordListUnmarshallerData unmarshallerData = new RecordListUnmarshallerData(null,
                snowWSObjectsNames.get("attachments"),
                MirrorColumns.empty(),
                ReferenceFieldType.SYS_IDS,
                SncReferenceFieldType.SYS_IDS,
                ImmutableList.of(),
                SysColumnsList.getDefaultList(),
                0,
                Optional.empty());

        return restApiTemplate.call(req, AttachmentRecordList.class, unmarshallerData);
    }

    @Override
    public long getDeletedCount(SncEncodedQuery query) {

        // Counts documentkey values in the table mapped under "deletedRecords", filtered by the
        // caller's query and with no scope column.
        AggregateQuery aggregateQuery = aggregateQueryBuilder.countAggregateQuery(snowWSObjectsNames.get("deletedRecords"),
                DOCUMENT_KEY,
                query,
                TableInfo.NO_SYS_SCOPE_COLUMN);

        AggregateResponse records = issueAggregateRequest(aggregateQuery);

        // A response without a count is treated as zero deleted records.
        if (records.getCount() != null) {

            return records.getCount();
        }

        return 0;
    }

    @Override
    public AggregateResponse issueAggregateRequest(AggregateQuery aggregateQuery) {

        AggregateRestApiRequest req = new AggregateRestApiRequest(aggregateQuery.getTableName());
        req.setSysparmQuery(aggregateQuery.getEncodedQuery().getRawQuery());

        // Any non-null count column name only switches counting on, and the name itself is not
        // sent.
        if (aggregateQuery.getCountColumnName() != null) {

            req.setSysparmCount(true);
        }

        // Max fields are sent only when some are named, so getMaxColumnNames must return a list
        // rather than null.
        if (!aggregateQuery.getMaxColumnNames().isEmpty()) {

            req.setSysparmMaxFields(aggregateQuery.getMaxColumnNames());
        }

        return restApiTemplate.call(req, AggregateResponse.class);
    }

    @Override
    public View findView(String name) {

        return sncViewsFinder.findView(name, tableAccess);
    }

    @Override
    public ViewList findViews(List<String> names, FindSncObjectConfig config) {

        return sncViewsFinder.findViews(names, config, tableAccess);
    }

    @Override
    @Cacheable("descendantsOfTableCache")
    public List<String> getDeleteDependencies(String rootTableName) {

        logger.info("Getting descendants of table {}", rootTableName);

        // Loads every table so that the parent and child links can be built in memory.
        TableList tables = sysDbObjectTablesFinder.findAll(tableAccess);

        Descendants dependencies = Descendants.fromObjectIdentifierList(ObjectIdentifierList.fromTableList(tables));

        Table table = tables.findByName(rootTableName);

        // An unknown root table gives an empty list instead of an error.
        if (table == null) {
            return new ArrayList<>(0);
        }

        String tableSysId = table.getSysId();
        // The root table itself comes first, followed by every descendant found under its sys_id,
        // so a known root always yields at least its own name.
        ObjectIdentifierList result = new ObjectIdentifierList(new ObjectIdentifier(tableSysId, rootTableName), dependencies.filterDescendantsOfTable(tableSysId));

        logger.info("Got descendants of table {}.", rootTableName);
        return result.getNames();
    }

    @Override
    public TableRotationGroup findTableRotation(String tableName) {

        return sncRotationFinder.findTableRotation(tableName, tableAccess);
    }

    /**
     * Must be called before any method that sends a request, or restApiTemplate stays null.
     */
    public void setRestApiTemplate(ServiceNowApiTemplate restApiTemplate) {
        this.restApiTemplate = restApiTemplate;
    }

    /**
     * Must be called before any finder or dictionary call that reads tableAccess.
     */
    public void setTableAccess(TableAccess tableAccess) {
        this.tableAccess = tableAccess;
    }
}
