/*
 * A TableAccess that serves two reads through paged REST calls and forwards every other method
 * unchanged to the wrapped tableAccess. The first read loads table definitions from db objects;
 * the second loads sorted table names from the dictionary. Both build a GetRestApiRequest named
 * through snowWSObjectsNames and set its query, fields and page limit from
 * performanceApiConfig.batchSize(). restApiTemplate.callUsingSysIdPaging then passes each
 * StringRecordList page to a consumer that accumulates the result. The unmarshaller data tells the
 * template which columns to read and how many records to handle per batch.
 */
package com.lordeTia.ws.impl.rest;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.SncDataTypeList;
import com.lordeTia.dto.snc.StringRecordList;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.dto.snc.TableOfViewList;
import com.lordeTia.dto.snc.ViewFieldList;
import com.lordeTia.dto.snc.ViewList;
import com.lordeTia.dto.snc.rotation.RotationSchedules;
import com.lordeTia.dto.snc.rotation.TableRotationGroups;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.ws.FindSncObjectCallback;
import com.lordeTia.ws.InsertResponse;
import com.lordeTia.ws.ServiceNowApiTemplate;
import com.lordeTia.ws.impl.common.TableAccess;
import com.lordeTia.ws.impl.common.TableFilter;
import com.lordeTia.ws.requests.SncColumnsToSync;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.rest.GetRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;
import com.lordeTia.ws.unmarshaller.FromRecordListUnmarshaller;
import com.lordeTia.ws.unmarshaller.data.StringRecordListUnmarshallerData;
import com.lordeTia.ws.unmarshaller.data.UnmarshallerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;

public class PerformanceApiRestTableAccess implements TableAccess {

    /**
     * Maps the keys "object" and "dictionary" to the remote object names used as request targets.
     */
    private final Map<String, String> snowWSObjectsNames;

    private final ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> restApiTemplate;

    private final TableAccess tableAccess;

    private final TableFilter tableFilter;

    private final FromRecordListUnmarshaller<TableList> tableListUnmarshaller;

    private final PerformanceApiConfig performanceApiConfig;

    /**
     * Read from serviceNow.number.of.records and used only as the unmarshaller batch size in
     * getTablesFromDbObjects; request page limits come from performanceApiConfig.batchSize()
     * instead.
     */
    private final int batchSize;

    /**
     * A shared callback instance, passed to the paging call where the interface method receives no
     * callback from its caller.
     */
    private final FindSncObjectCallback findSncObjectCallbackNoop = new FindSncObjectCallback();

    public PerformanceApiRestTableAccess(Map<String, String> snowWSObjectsNames,
                                         ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> restApiTemplate,
                                         TableAccess tableAccess,
                                         TableFilter tableFilter,
                                         FromRecordListUnmarshaller<TableList> tableListUnmarshaller,
                                         PerformanceApiConfig performanceApiConfig,
                                         @Value("${serviceNow.number.of.records}") int batchSize) {
        this.snowWSObjectsNames = snowWSObjectsNames;
        this.restApiTemplate = restApiTemplate;
        this.tableAccess = tableAccess;
        this.tableFilter = tableFilter;
        this.tableListUnmarshaller = tableListUnmarshaller;
        this.performanceApiConfig = performanceApiConfig;
        this.batchSize = batchSize;
    }

    /**
     * This and the other one-line overrides forward their arguments unchanged to the wrapped
     * tableAccess and return its result.
     */
    @Override
    public Indexes getIndexesFromVDbIndex(SncEncodedQuery query) {
        return tableAccess.getIndexesFromVDbIndex(query);
    }

    @Override
    public TableColumnList getTableColumnsFromDictionary(SncEncodedQuery query, FindSncObjectCallback callback) {
        return tableAccess.getTableColumnsFromDictionary(query, callback);
    }

    /**
     * The caller's callback goes straight to the paging template, and the same TableList instance
     * receives every page, so the returned list holds tables from all pages.
     */
    @Override
    public TableList getTablesFromDbObjects(SncEncodedQuery query, FindSncObjectCallback callback) {
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("object"));
        request.setSysparmQuery(query.getRawQuery());
        request.setSysparmFields(SncColumnsToSync.SYS_DB_OBJECT);
        request.setLimit(performanceApiConfig.batchSize());

        TableList tables = new TableList();
        // The lambda captures tables, so each page is unmarshalled into the one shared list rather
        // than into a new one.
        Consumer<StringRecordList> responseConsumer = it -> tableListUnmarshaller.fromRecordList(tables, it);

        UnmarshallerData unmarshallerData = new StringRecordListUnmarshallerData(request.getRequestObjectName(),
                SncColumnsToSync.SYS_DB_OBJECT_MIRROR_COLUMNS, SysColumnsList.getDefaultList(), batchSize);

        restApiTemplate.callUsingSysIdPaging(request, StringRecordList.class, callback,
                unmarshallerData, SysColumnsList.getDefaultList(), List.of(), responseConsumer);

        return tables;
    }

    @Override
    public TableList getTablesFromDictionary(SncEncodedQuery query) {
        return tableAccess.getTablesFromDictionary(query);
    }

    /**
     * Reads name and sys_id for dictionary entries matched by tableFilter, drops entries whose
     * name is null or empty, and returns the names in natural order in a mutable ArrayList;
     * duplicates are kept. Example: names "task", "", "incident" yield ["incident", "task"].
     */
    @Override
    public List<String> getTablesNamesFromDictionary() {
        List<String> columnNames = List.of("name", "sys_id");

        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("dictionary"));
        request.setSysparmQuery(tableFilter.getTableNamesInDictionary());
        request.setSysparmFields(columnNames);
        request.setLimit(performanceApiConfig.batchSize());

        // Each requested column is described as a 255-long string column whose source and target
        // names match, so the record list has a slot for both fields.
        MirrorColumns mirrorColumns = new MirrorColumns(columnNames.size());
        columnNames.stream()
                .map(it -> new MirrorColumn(it, it, "string", 255))
                .forEach(mirrorColumns::add);

        RecordList objectNames = new RecordList(mirrorColumns);
        Consumer<StringRecordList> consumer = it -> {
            // Capacity is grown once per page before addAll, instead of repeatedly while records
            // are appended.
            objectNames.ensureCapacity(objectNames.size() + it.size());
            objectNames.addAll(it);
        };

        // Unlike getTablesFromDbObjects, this unmarshaller takes its batch size from
        // performanceApiConfig rather than from the injected batchSize.
        StringRecordListUnmarshallerData unmarshallerData = new StringRecordListUnmarshallerData(request.getRequestObjectName(),
                mirrorColumns, SysColumnsList.getDefaultList(), performanceApiConfig.batchSize());

        restApiTemplate.callUsingSysIdPaging(request, StringRecordList.class, findSncObjectCallbackNoop,
                unmarshallerData, SysColumnsList.getDefaultList(), List.of(), consumer);

        // The raw-value null check runs before getValueOfColumn, so missing and empty names are
        // both filtered out before sorting.
        return objectNames.stream()
                .filter(it -> it.getRawValue("name") != null && !it.getValueOfColumn("name").isEmpty())
                .map(it -> it.getValueOfColumn("name"))
                .sorted(Comparator.nullsFirst(Comparator.naturalOrder()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public ViewList getViewsFromSysDbView(SncEncodedQuery query) {
        return tableAccess.getViewsFromSysDbView(query);
    }

    @Override
    public ViewFieldList getViewFieldsFromViewTable(SncEncodedQuery query) {
        return tableAccess.getViewFieldsFromViewTable(query);
    }

    @Override
    public TableOfViewList getTablesOfViewFromViewTable(SncEncodedQuery query) {
        return tableAccess.getTablesOfViewFromViewTable(query);
    }

    @Override
    public SncDataTypeList getAllDataTypesFromSysGlideObject() {
        return tableAccess.getAllDataTypesFromSysGlideObject();
    }

    @Override
    public DictionaryOverrides getOverridesFromDictionaryEntryOverride(SncEncodedQuery query) {
        return tableAccess.getOverridesFromDictionaryEntryOverride(query);
    }

    /**
     * Writes also go to the wrapped tableAccess; this class adds REST paging only for the two
     * reads above.
     */
    @Override
    public InsertResponse insertData(String tableName, Map<String, Object> dataToInsert) {
        return tableAccess.insertData(tableName, dataToInsert);
    }

    @Override
    public TableRotationGroups getDataFromTableRotationGroups(SncEncodedQuery sncEncodedQuery) {
        return tableAccess.getDataFromTableRotationGroups(sncEncodedQuery);
    }

    @Override
    public RotationSchedules getDataFromRotationSchedules(SncEncodedQuery sncEncodedQuery) {
        return tableAccess.getDataFromRotationSchedules(sncEncodedQuery);
    }
}
