/*
 * Implements SncService over the SOAP API. Table, view, index, rotation and dictionary lookups are
 * handed to finder components, each given the shared TableAccess. Records, keys and aggregates are
 * fetched by building SOAP request objects and passing them to the ServiceNowApiTemplate.
 * soapTemplate and tableAccess arrive only through setters, so both must be set before any method
 * that uses them is called. Table and view name lists are cached through CacheService with a
 * timestamp, and several lookups use Spring @Cacheable. Methods for the Performance API and the
 * Attachment API always throw LordeTiaException.
 */
package com.lordeTia.ws.impl.soap;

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
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.service.cache.CachedObjectWrapper;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.ws.AggregateQuery;
import com.lordeTia.ws.AggregateQueryBuilder;
import com.lordeTia.ws.Descendants;
import com.lordeTia.ws.FindSncObjectConfig;
import com.lordeTia.ws.InsertResponse;
import com.lordeTia.ws.ServiceNowApiTemplate;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.impl.common.KeysFinder;
import com.lordeTia.ws.impl.common.SncIndexesFinder;
import com.lordeTia.ws.impl.common.SncRotationFinder;
import com.lordeTia.ws.impl.common.SncTablesFinder;
import com.lordeTia.ws.impl.common.SncViewsFinder;
import com.lordeTia.ws.impl.common.SysDbObjectTablesFinder;
import com.lordeTia.ws.impl.common.TableAccess;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncExcludeColumns;
import com.lordeTia.ws.requests.SncObjectNamesEnum;
import com.lordeTia.ws.requests.soap.AggregateRequest;
import com.lordeTia.ws.requests.soap.GetKeysRequest;
import com.lordeTia.ws.requests.soap.GetRecordsRequest;
import com.lordeTia.ws.unmarshaller.data.RecordListUnmarshallerData;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;

public class DefaultSncService implements SncService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultSncService.class);

    /**
     * Maps logical keys such as "object", "integrationPool" and "deletedRecords" to ServiceNow
     * object names. A key that is not in the map gives null, and that null is passed on to the
     * request.
     */
    @Resource
    protected Map<String, String> snowWSObjectsNames;

    /**
     * Column that getDeletedCount counts in the deleted-records aggregate.
     */
    public static final String DOCUMENT_KEY = "documentkey";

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

    /**
     * This field is not autowired and stays null until setSoapTemplate is called. Until then, any
     * method that calls it fails with a NullPointerException.
     */
    private ServiceNowApiTemplate<AbstractRequest, GetRecordsRequest> soapTemplate;
    /**
     * This field is filled only by setTableAccess. Every finder delegation and every dictionary
     * lookup passes it along, so it must be set before those calls.
     */
    private TableAccess tableAccess;

    @Autowired
    private CacheService cacheService;

    /**
     * Created directly rather than injected. For requests that need extra columns it calls back
     * into this service.
     */
    private final KeysFinder keysFinder = new KeysFinder();

    @Autowired
    private AggregateQueryBuilder aggregateQueryBuilder;

    @Override
    public ObjectNames findTableNames() {
        // The lookup is wrapped in a lambda so that CacheService decides when to run it. The
        // wrapper carries both the list and its cache time into ObjectNames.
        CachedObjectWrapper<List<String>> tableNames
                = cacheService.cacheTableNames(()-> tableAccess.getTablesNamesFromDictionary());
        return new ObjectNames(tableNames.getObject(), tableNames.getCachedAt());
    }

    @Override
    public ObjectNames findViewNames() {
        CachedObjectWrapper<List<String>> names = cacheService.cacheViewNames(() -> {
            // An empty encoded query selects every view. Results are sorted by name, and the
            // excluded columns trim each row down to what getObjectNames reads.
            SncEncodedQuery query = new SncEncodedQuery();
            GetRecordsRequest request = new GetRecordsRequest(snowWSObjectsNames.get("object"), query, SncObjectNamesEnum.VIEW);
            request.orderAscendingBy("name");
            request.setExcludeColumns(SncExcludeColumns.SYS_DB_VIEW_GET_NAMES_EXCLUDE_COLUMNS);
            return soapTemplate.callWsUsingPaging(request, ObjectNameList.class).getObjectNames();
        });

        return new ObjectNames(names.getObject(), names.getCachedAt());
    }

    @Override
    public String insertToIntegrationPool(Map<String, Object> dataToInsert) {
        InsertResponse response = tableAccess.insertData(snowWSObjectsNames.get("integrationPool"), dataToInsert);
        // A null insert response gives a null sys_id instead of an exception, so callers must
        // handle null.
        return response != null ? response.getSysId(): null;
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
        // If either an extra date column or an extra id column is requested, KeysFinder builds
        // that request and calls back into this service. Otherwise a plain GetKeysRequest is sent
        // with table, count, query and order.
        if (request.getDateColumnToFetch() != null || request.getIdColumnToFetch() != null) {
            return keysFinder.requestKeysWithAdditionalColumns(request, this);
        } else {
            GetKeysRequest apiRequest = new GetKeysRequest(
                    request.getTableName(),
                    request.getNumberOfKeys(),
                    request.getEncodedQuery(),
                    request.getOrderBy()
            );
            return soapTemplate.call(apiRequest, Keys.class);
        }
    }

    @Override
    public RecordList getRecords(GetRecords req, MirrorColumns columns) {
        return getRecords(req, columns, false);
    }

    @Override
    public LastSysIds getRecords(GetRecords request, MirrorColumns columns,
            Consumer<RecordList> responseConsumer) {
        // The streaming overload is not available over SOAP. Callers must use getRecords or
        // getRecordsUsingBatching instead.
        throw new LordeTiaException("SOAP API does not support Performance API.");
    }

    @Override
    public RecordList getRecordsUsingBatching(GetRecords req, MirrorColumns columns) {
        return getRecords(req, columns, true);
    }
    /**
     * Shared by getRecords (batching false) and getRecordsUsingBatching (batching true). With
     * batching true it makes a paged call with no limit. With batching false it makes a single
     * call capped at downloadBatchSize rows.
     */
    public RecordList getRecords(GetRecords req, MirrorColumns columns, boolean batching) {
        GetRecordsRequest wsReq = new GetRecordsRequest(req.getTableName(), req.getEncodedQuery(), SncObjectNamesEnum.DATA);
        wsReq.setExcludeColumns(req.getExcludedColumns());
        wsReq.setReferenceFieldType(req.getSncReferenceFieldType());

        // When leaveUnprocessed is set, StringRecordList becomes the target type; otherwise
        // RecordList is used. The connector checks for exactly RecordList, so this choice also
        // affects which API type is picked.
        Class<? extends RecordList> targetClass = req.isLeaveUnprocessed() ?
                StringRecordList.class : RecordList.class;

        // Carries the mirror database, table, columns, reference handling, excluded and system
        // columns, batch size and data format to the unmarshaller. The same object is used in both
        // branches.
        RecordListUnmarshallerData unmarshallerData = new RecordListUnmarshallerData(
                req.getMirrorDbId(), req.getTableName(), columns,
                req.getReferenceFieldType(), req.getSncReferenceFieldType(), req.getSpecialExcludedColumns(),
                req.getSysColumnsList(), req.processBatchSize(), req.getDataFormat()
        );

        if(batching){
            return soapTemplate.callWsUsingPaging(wsReq, targetClass, unmarshallerData);
        }
        // The limit applies only on the single-call path. The paged path above returns before
        // reaching it.
        wsReq.setLimit(req.downloadBatchSize());
        return soapTemplate.call(wsReq, targetClass, unmarshallerData);
    }

    @Override
    public RecordList getAttachments(GetRecords req) {
        GetRecordsRequest wsReq = new GetRecordsRequest(req.getTableName(), req.getEncodedQuery(), SncObjectNamesEnum.DATA);
        wsReq.setExcludeColumns(req.getExcludedColumns());
        // With offset 100 and downloadBatchSize 50, rows 100 to 150 are requested through first
        // and last row. With no offset, a limit of 50 counts from the start of the result.
        if (req.getOffset() != null) {
            wsReq.setFirstRow(req.getOffset());
            wsReq.setLastRow(req.getOffset() + req.downloadBatchSize());
        } else {
            wsReq.setLimit(req.downloadBatchSize());
        }

        return soapTemplate.call(
                wsReq,
                AttachmentRecordList.class,
                new RecordListUnmarshallerData(
                        req.getMirrorDbId(), req.getTableName(), null,
                        req.getReferenceFieldType(), req.getSncReferenceFieldType(),
                        req.getSpecialExcludedColumns(), req.getSysColumnsList(), req.processBatchSize(), req.getDataFormat())
        );
    }

    @Override
    public AttachmentRecordList getAttachment(String sysId) {
        // This always throws. Attachments over SOAP go through getAttachments(GetRecords) instead.
        throw new LordeTiaException("SOAP API does not support Attachment API. If you want use SOAP API, " +
                "you have to turn off 'lordeTia.attachment.attachmentApi.enabled' property. SOAP API does not support encrypted attachments.");
    }

    @Override
    public AttachmentRecordList getAttachments(List<String> sysIds) {
        throw new LordeTiaException("SOAP API does not support Attachment API. If you want use SOAP API, " +
                "you have to turn off 'lordeTia.attachment.attachmentApi.enabled' property. SOAP API does not support encrypted attachments.");
    }

    @Override
    public long getDeletedCount(SncEncodedQuery query) {
        // Counts the documentkey column in the deleted-records object across rows matching the
        // query. The NO_SYS_SCOPE_COLUMN flag is passed through to the query builder.
        AggregateQuery aggregateQuery =
                aggregateQueryBuilder
                        .countAggregateQuery(
                                snowWSObjectsNames.get("deletedRecords"),
                                DOCUMENT_KEY,
                                query,
                                TableInfo.NO_SYS_SCOPE_COLUMN
                        );

        AggregateResponse records = issueAggregateRequest(aggregateQuery);
        // A null count in the aggregate response is reported as 0.
        if (records.getCount() != null) {
            return records.getCount();
        }

        return 0;
    }

    @Override
    public AggregateResponse issueAggregateRequest(AggregateQuery aggregateQuery) {
        // Copies the table, encoded query, count column and max columns of the AggregateQuery into
        // a SOAP aggregate request against the data object.
        AggregateRequest aggregateRequest = new AggregateRequest(
                aggregateQuery.getTableName(), SncObjectNamesEnum.DATA,
                aggregateQuery.getEncodedQuery(), aggregateQuery.getCountColumnName(), aggregateQuery.getMaxColumnNames());

        return soapTemplate.call(aggregateRequest, AggregateResponse.class);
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
        // The encoded query keeps only dictionary override entries whose display_override flag is
        // 1. The result is cached as a whole, with no key.
        SncEncodedQuery query = new SncEncodedQuery("display_override=1");
        return tableAccess.getOverridesFromDictionaryEntryOverride(query);
    }

    @Override
    public TableList getTablesWithoutColumns() {
        return sysDbObjectTablesFinder.findAll(tableAccess);
    }

    @Override
    @Cacheable("descendantsOfTableCache")
    public List<String> getDeleteDependencies(String rootTableName) {
        logger.info("Getting descendants of table {}", rootTableName);
        // Every table is loaded, even though only one root is asked for. The whole list is then
        // turned into a descendants structure keyed by sys_id.
        TableList tables = sysDbObjectTablesFinder.findAll(tableAccess);
        Descendants dependencies = Descendants.fromObjectIdentifierList(
                ObjectIdentifierList.fromTableList(tables)
        );

        Table table = tables.findByName(rootTableName);
        // An unknown root table gives an empty mutable list, and no descendants are looked up.
        if (table == null) {
            return new ArrayList<>(0);
        }
        String tableSysId = table.getSysId();
        // The root table is placed ahead of its descendants, which are filtered by the root's
        // sys_id, so the returned names include the root itself.
        ObjectIdentifierList result =
                new ObjectIdentifierList(
                        new ObjectIdentifier(tableSysId, rootTableName),
                        dependencies.filterDescendantsOfTable(tableSysId)
                );

        logger.info("Got descendants of table {}.", rootTableName);

        return result.getNames();
    }

    @Override
    public TableRotationGroup findTableRotation(String tableName) {
        return sncRotationFinder.findTableRotation(tableName, tableAccess);
    }

    /**
     * Both setters must run before use; the bean configuration that calls them is where the SOAP
     * template and table access are chosen.
     */
    public void setSoapTemplate(ServiceNowApiTemplate<AbstractRequest, GetRecordsRequest> soapTemplate) {
        this.soapTemplate = soapTemplate;
    }

    public void setTableAccess(TableAccess tableAccess) {
        this.tableAccess = tableAccess;
    }
}
