/*
 * Implements TableAccess by building one SOAP request for each read or insert and handing it to
 * the shared soapTemplate, which maps the response onto the given DTO class. Each read method sets
 * the target table, query, excluded columns and sometimes an ordering, then chooses one of three
 * template calls: a single call, callUsingSysIdPaging (with or without a FindSncObjectCallback) or
 * callWsUsingPaging. Table names come from the injected snowWSObjectsNames map by fixed keys such
 * as "index" or "dictionary". All four fields are final and set once in the constructor, so the
 * class keeps no mutable state of its own.
 */
package com.lordeTia.ws.impl.soap;

import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.ObjectNameList;
import com.lordeTia.dto.snc.SncDataTypeList;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.dto.snc.TableOfViewList;
import com.lordeTia.dto.snc.ViewFieldList;
import com.lordeTia.dto.snc.ViewList;
import com.lordeTia.dto.snc.rotation.RotationSchedules;
import com.lordeTia.dto.snc.rotation.TableRotationGroups;
import com.lordeTia.ws.FindSncObjectCallback;
import com.lordeTia.ws.InsertResponse;
import com.lordeTia.ws.ServiceNowApiTemplate;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.impl.common.TableAccess;
import com.lordeTia.ws.impl.common.TableFilter;
import com.lordeTia.ws.requests.AbstractRequest;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.SncExcludeColumns;
import com.lordeTia.ws.requests.SncObjectNamesEnum;
import com.lordeTia.ws.requests.soap.GetRecordsRequest;
import com.lordeTia.ws.requests.soap.InsertRequest;

import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class SoapTableAccess implements TableAccess {
    /**
     * Maps keys such as "index", "object", "dictionary", "view" and "tableRotationGroup" to table
     * names; Map.get returns null for a missing key, and that null is passed to the request
     * constructor as the object name.
     */
    private final Map<String, String> snowWSObjectsNames;
    private final TableFilter tableFilter;
    private final ServiceNowApiTemplate<AbstractRequest, GetRecordsRequest> soapTemplate;
    /**
     * The same value goes, together with a leading 0, into the requests of seven read methods
     * built with the longer GetRecordsRequest constructors; the other reads and the insert do not
     * use it.
     */
    private final Integer countOfRecords;

    public SoapTableAccess(Map<String, String> snowWSObjectsNames, TableFilter tableFilter, ServiceNowApiTemplate<AbstractRequest, GetRecordsRequest> soapTemplate, Integer countOfRecords) {
        this.snowWSObjectsNames = snowWSObjectsNames;
        this.tableFilter = tableFilter;
        this.soapTemplate = soapTemplate;
        this.countOfRecords = countOfRecords;
    }

    @Override
    public Indexes getIndexesFromVDbIndex(SncEncodedQuery query) {
        // A single call with no paging, excluding only the V_DB_INDEX column set.
        GetRecordsRequest request = new GetRecordsRequest(snowWSObjectsNames.get("index"), query, SncObjectNamesEnum.INDEX);
        request.setExcludeColumns(SncExcludeColumns.V_DB_INDEX);
        return soapTemplate.call(request, Indexes.class);
    }

    @Override
    public TableColumnList getTableColumnsFromDictionary(SncEncodedQuery sncEncodedQuery, FindSncObjectCallback callback) {
        // The object name is null here and in both view-table methods; when
        // GetRecordsRequestStrategy renders the request, it looks up the DICTIONARY enum's address
        // key in snowWSObjectsNames first and uses the request's own name only if that key is
        // absent or the enum is not a special namespace.
        GetRecordsRequest request = new GetRecordsRequest(null, sncEncodedQuery, 0, countOfRecords, SncObjectNamesEnum.DICTIONARY);
        request.setExcludeColumns(SncExcludeColumns.SYS_DICTIONARY_GET_COLUMNS_EXCLUDE_COLUMNS);
        // The caller's callback is handed to the sysId-paging call together with the request.
        return soapTemplate.callUsingSysIdPaging(request, TableColumnList.class, callback);
    }

    @Override
    public TableList getTablesFromDbObjects(SncEncodedQuery query, FindSncObjectCallback callback) {
        // Unlike the other reads, the excluded columns are passed through the constructor rather
        // than through setExcludeColumns.
        GetRecordsRequest request = new GetRecordsRequest(snowWSObjectsNames.get("object"), query, 0, countOfRecords, SncObjectNamesEnum.OBJECT, SncExcludeColumns.SYS_DB_OBJECT_EXCLUDE_COLUMNS);
        return soapTemplate.callUsingSysIdPaging(request, TableList.class, callback);
    }

    @Override
    public TableList getTablesFromDictionary(SncEncodedQuery query) {
        GetRecordsRequest request = new GetRecordsRequest(snowWSObjectsNames.get("dictionary"), query, 0, countOfRecords, SncObjectNamesEnum.DICTIONARY);
        request.setExcludeColumns(SncExcludeColumns.SYS_DICTIONARY_GET_TABLE_EXCLUDE_COLUMNS);
        // Pages with callWsUsingPaging, which takes no callback, unlike the sysId-paging reads.
        return soapTemplate.callWsUsingPaging(request, TableList.class);
    }

    @Override
    public List<String> getTablesNamesFromDictionary() {
        // The query comes from the table filter rather than from the caller, so this method takes
        // no arguments.
        SncEncodedQuery query = new SncEncodedQuery(tableFilter.getTableNamesInDictionary());
        GetRecordsRequest request = new GetRecordsRequest(snowWSObjectsNames.get("dictionary"), query, SncObjectNamesEnum.DICTIONARY);
        request.setExcludeColumns(SncExcludeColumns.SYS_DICTIONARY_GET_NAMES_EXCLUDE_COLUMNS);
        // Sys-id paging without a callback; only the names list is returned, and the
        // ObjectNameList wrapper is dropped.
        return soapTemplate.callUsingSysIdPaging(request, ObjectNameList.class).getObjectNames();
    }

    @Override
    public ViewList getViewsFromSysDbView(SncEncodedQuery query) {
        GetRecordsRequest request = new GetRecordsRequest(snowWSObjectsNames.get("view"), query, 0, countOfRecords, SncObjectNamesEnum.VIEW);
        return  soapTemplate.callWsUsingPaging(request, ViewList.class);
    }

    @Override
    public ViewFieldList getViewFieldsFromViewTable(SncEncodedQuery query) {
        // Same shape as getTablesOfViewFromViewTable, except that "order" sits in the argument
        // slot where that method passes null.
        GetRecordsRequest request = new GetRecordsRequest(null, query, 0, countOfRecords, "order", SncObjectNamesEnum.VIEW_TABLE_FIELD);
        return  soapTemplate.callWsUsingPaging(request, ViewFieldList.class);
    }

    @Override
    public TableOfViewList getTablesOfViewFromViewTable(SncEncodedQuery query) {
        GetRecordsRequest request = new GetRecordsRequest(null, query, 0, countOfRecords, null, SncObjectNamesEnum.VIEW_TABLE);
        return  soapTemplate.callWsUsingPaging(request, TableOfViewList.class);
    }

    @Override
    public SncDataTypeList getAllDataTypesFromSysGlideObject() {
        // The query is null; GetRecordsRequestStrategy renders a missing query as an empty string.
        GetRecordsRequest request = new GetRecordsRequest(snowWSObjectsNames.get("dataTypes"), null, SncObjectNamesEnum.DATA_TYPES);
        // The rows are requested in ascending sys_id order.
        request.orderAscendingBy("sys_id");
        request.setExcludeColumns(SncExcludeColumns.SYS_GLIDE_OBJECT_ALL_TYPES_EXCLUDE_COLUMNS);
        return soapTemplate.callWsUsingPaging(request, SncDataTypeList.class);
    }

    @Override
    public DictionaryOverrides getOverridesFromDictionaryEntryOverride(SncEncodedQuery query) {
        // Uses the DATA object enum and SYS_IDS reference values, and sets its ordering through
        // setOrderBy rather than orderAscendingBy.
        GetRecordsRequest request = new GetRecordsRequest(snowWSObjectsNames.get("dictionaryEntryOverride"), query, countOfRecords, SncObjectNamesEnum.DATA, SncExcludeColumns.SYS_DICTIONARY_OVERRIDES_FOR_DISPLAY_VALUES, SncReferenceFieldType.SYS_IDS);
        request.setOrderBy("sys_id");
        return soapTemplate.callWsUsingPaging(request, DictionaryOverrides.class);
    }

    @Override
    public InsertResponse insertData(String tableName, Map<String, Object> dataToInsert) {
        // Spring's Assert throws IllegalArgumentException with this message before any request is
        // built.
        Assert.notNull(tableName, "tableName cannot be null");
        Assert.notNull(dataToInsert, "dataToInsert cannot be null");

        // InsertRequestStrategy writes the request's object name straight into its template
        // without the snowWSObjectsNames lookup, so tableName must already be the final table
        // name.
        InsertRequest request = new InsertRequest(tableName, dataToInsert);

        return soapTemplate.call(request, InsertResponse.class);
    }

    @Override
    public TableRotationGroups getDataFromTableRotationGroups(SncEncodedQuery sncEncodedQuery) {
        // Reads rotation groups by the "tableRotationGroup" key in ascending sys_id order;
        // getDataFromRotationSchedules below follows the same steps with the
        // "tableRotationSchedule" key.
        GetRecordsRequest request = new GetRecordsRequest(snowWSObjectsNames.get("tableRotationGroup"), sncEncodedQuery, SncObjectNamesEnum.TABLE_ROTATION_GROUPS);
        request.orderAscendingBy("sys_id");
        request.setExcludeColumns(SncExcludeColumns.TABLE_ROTATION_GROUPS);
        return soapTemplate.callWsUsingPaging(request, TableRotationGroups.class);
    }

    @Override
    public RotationSchedules getDataFromRotationSchedules(SncEncodedQuery sncEncodedQuery) {
        GetRecordsRequest schedulesRequest = new GetRecordsRequest(snowWSObjectsNames.get("tableRotationSchedule"), sncEncodedQuery, SncObjectNamesEnum.TABLE_ROTATION_SCHEDULE);
        schedulesRequest.orderAscendingBy("sys_id");
        schedulesRequest.setExcludeColumns(SncExcludeColumns.TABLE_ROTATION_SCHEDULES);
        return soapTemplate.callWsUsingPaging(schedulesRequest, RotationSchedules.class);
    }
}
