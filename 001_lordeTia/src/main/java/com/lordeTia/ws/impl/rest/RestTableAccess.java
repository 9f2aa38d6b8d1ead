/*
 * Reads ServiceNow metadata tables (indexes, dictionary, database objects, views, data types,
 * dictionary overrides, rotation groups and schedules) and inserts rows, all through the REST API
 * template. Each read builds a GET request for a table name looked up by a fixed key in
 * snowWSObjectsNames, sets the encoded query and the fields to return, and hands it to the
 * template, usually through sys_id paging. The name map, table filter and template are set once in
 * the constructor, and the class keeps no other state.
 */
package com.lordeTia.ws.impl.rest;

import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.ObjectNameList;
import com.lordeTia.dto.snc.SncDataTypeList;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.dto.snc.TableOfViewList;
import com.lordeTia.dto.snc.ViewField;
import com.lordeTia.dto.snc.ViewFieldList;
import com.lordeTia.dto.snc.ViewList;
import com.lordeTia.dto.snc.rotation.RotationSchedules;
import com.lordeTia.dto.snc.rotation.TableRotationGroups;
import com.lordeTia.ws.FindSncObjectCallback;
import com.lordeTia.ws.InsertResponse;
import com.lordeTia.ws.ServiceNowApiTemplate;
import com.lordeTia.ws.impl.common.TableAccess;
import com.lordeTia.ws.impl.common.TableFilter;
import com.lordeTia.ws.requests.SncColumnsToSync;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.requests.rest.GetRestApiRequest;
import com.lordeTia.ws.requests.rest.PostRestApiRequest;
import com.lordeTia.ws.requests.rest.RestApiRequest;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class RestTableAccess implements TableAccess {

    /**
     * Maps the fixed lookup keys used below to the table names sent in requests; these keys are
     * the only link between a method and the table it reads.
     */
    protected final Map<String, String> snowWSObjectsNames;
    /**
     * Used only to build the query of getTablesNamesFromDictionary.
     */
    private final TableFilter tableFilter;

    /**
     * Runs every request: call sends a single request, while callUsingSysIdPaging serves every
     * read here except the index lookup.
     */
    private final ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> restApiTemplate;

    public RestTableAccess(Map<String, String> snowWSObjectsNames,
                           TableFilter tableFilter,
                           ServiceNowApiTemplate<RestApiRequest, GetRestApiRequest> restApiTemplate) {
        this.snowWSObjectsNames = snowWSObjectsNames;
        this.tableFilter = tableFilter;
        this.restApiTemplate = restApiTemplate;
    }

    @Override
    public Indexes getIndexesFromVDbIndex(SncEncodedQuery query) {
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("index"));
        request.setSysparmQuery(query.getRawQuery());
        request.setSysparmFields(SncColumnsToSync.V_DB_INDEX);
        return restApiTemplate.call(request, Indexes.class);
    }

    @Override
    public TableColumnList getTableColumnsFromDictionary(SncEncodedQuery sncEncodedQuery, FindSncObjectCallback findSncObjectCallback) {
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("dictionary"));
        request.setSysparmQuery(sncEncodedQuery.getRawQuery());
        request.setSysparmFields(SncColumnsToSync.SYS_DICTIONARY_COLUMNS);

        // Forwards the caller's callback to the paged call; only this method and
        // getTablesFromDbObjects take one.
        return restApiTemplate.callUsingSysIdPaging(request, TableColumnList.class, findSncObjectCallback);
    }

    @Override
    public TableList getTablesFromDbObjects(SncEncodedQuery query, FindSncObjectCallback findSncObjectCallback) {
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("object"));
        request.setSysparmQuery(query.getRawQuery());
        request.setSysparmFields(SncColumnsToSync.SYS_DB_OBJECT);
        return restApiTemplate.callUsingSysIdPaging(request, TableList.class, findSncObjectCallback);
    }

    @Override
    public TableList getTablesFromDictionary(SncEncodedQuery query) {
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("dictionary"));
        request.setSysparmQuery(query.getRawQuery());
        // Reads the same dictionary table as getTableColumnsFromDictionary, but with a fixed
        // column list shaped for TableList and no callback.
        request.setSysparmFields("label", "name", "sys_created_by", "sys_updated_by", "sys_created_on", "sys_updated_on", "sys_id", "super_class", "ws_access");
        return restApiTemplate.callUsingSysIdPaging(request, TableList.class);
    }


    @Override
    public List<String> getTablesNamesFromDictionary() {
        List<String> columnNames = List.of("name", "sys_id");
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("dictionary"));
        request.setSysparmQuery(tableFilter.getTableNamesInDictionary());
        request.setSysparmFields(columnNames);
        return restApiTemplate.callUsingSysIdPaging(request, ObjectNameList.class).getObjectNames();
    }

    @Override
    public ViewList getViewsFromSysDbView(SncEncodedQuery query) {
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("view"));
        request.setSysparmQuery(query.getRawQuery());
        request.setSysparmFields("sys_id", "label", "name", "sys_created_by", "sys_created_on", "sys_updated_by", "sys_updated_on");
        return restApiTemplate.callUsingSysIdPaging(request, ViewList.class);
    }

    @Override
    public ViewFieldList getViewFieldsFromViewTable(SncEncodedQuery query) {
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("view.table.field"));
        request.setSysparmFields("field", "sys_id", "table", "view_table");
        request.setSysparmQuery(query.getRawQuery());
        ViewFieldList viewFields = restApiTemplate.callUsingSysIdPaging(request, ViewFieldList.class);
        // Sorted by field name once all pages are collected; null entries are placed first.
        viewFields.sort(Comparator.nullsFirst(Comparator.comparing(ViewField::getName)));
        return viewFields;
    }

    @Override
    public TableOfViewList getTablesOfViewFromViewTable(SncEncodedQuery query) {
        // Only the rows of the view-table object matching the caller's query are read.
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("view.table"));
        request.setSysparmQuery(query.getRawQuery());
        request.setSysparmFields("sys_id", "table", "variable_prefix", "view", "where_clause", "left_join", "order");
        return restApiTemplate.callUsingSysIdPaging(request, TableOfViewList.class);
    }

    @Override
    public SncDataTypeList getAllDataTypesFromSysGlideObject() {
        // No query is set, so every row of the data-type table is read across pages.
        GetRestApiRequest req = new GetRestApiRequest(snowWSObjectsNames.get("dataTypes"));
        req.setSysparmFields(SncColumnsToSync.SYS_GLIDE_OBJECT);
        return restApiTemplate.callUsingSysIdPaging(req, SncDataTypeList.class);
    }

    @Override
    public DictionaryOverrides getOverridesFromDictionaryEntryOverride(SncEncodedQuery query) {
        GetRestApiRequest request = new GetRestApiRequest(snowWSObjectsNames.get("dictionaryEntryOverride"));
        request.setSysparmQuery(query.getRawQuery());
        request.setSysparmFields(SncColumnsToSync.SYS_DICTIONARY_OVERRIDE);
        return restApiTemplate.callUsingSysIdPaging(request, DictionaryOverrides.class);
    }

    @Override
    public InsertResponse insertData(String tableName, Map<String, Object> dataToInsert) {
        // Both arguments are checked before any request is built; a null throws
        // IllegalArgumentException.
        Assert.notNull(tableName, "tableName cannot be null");
        Assert.notNull(dataToInsert, "dataToInsert cannot be null");

        // The table name is used as given rather than looked up in snowWSObjectsNames, and only
        // sys_id is asked back to fill the InsertResponse.
        PostRestApiRequest request = new PostRestApiRequest(tableName, dataToInsert);
        request.setSysparmFields("sys_id");
        return restApiTemplate.call(request, InsertResponse.class);
    }

    @Override
    public TableRotationGroups getDataFromTableRotationGroups(SncEncodedQuery sncEncodedQuery) {
        GetRestApiRequest req = new GetRestApiRequest(snowWSObjectsNames.get("tableRotationGroup"));
        // The fields are listed here rather than taken from SncColumnsToSync, so a new column must
        // be added in this list.
        req.setSysparmFields("duration", "name", "rotations", "sys_created_on", "sys_id", "sys_updated_on", "type");
        req.setSysparmQuery(sncEncodedQuery.getRawQuery());
        return restApiTemplate.callUsingSysIdPaging(req, TableRotationGroups.class);
    }

    @Override
    public RotationSchedules getDataFromRotationSchedules(SncEncodedQuery sncEncodedQuery) {
        GetRestApiRequest req = new GetRestApiRequest(snowWSObjectsNames.get("tableRotationSchedule"));
        // Like the rotation-group read, the schedule fields are fixed in this list and read
        // through sys_id paging.
        req.setSysparmFields("name", "sys_created_on", "sys_id", "sys_updated_on", "table_name", "offline", "valid_from", "valid_to");
        req.setSysparmQuery(sncEncodedQuery.getRawQuery());
        return restApiTemplate.callUsingSysIdPaging(req, RotationSchedules.class);
    }
}
