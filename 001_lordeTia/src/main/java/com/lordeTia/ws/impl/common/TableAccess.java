/*
 * Declares the remote ServiceNow operations the finders rely on. Most methods take an
 * SncEncodedQuery and return a typed list of records. The column and sys_db_object methods also
 * take a FindSncObjectCallback for progress reporting. Besides metadata reads, it covers indexes,
 * dictionary overrides, rotation data and record inserts.
 */
package com.lordeTia.ws.impl.common;

import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.dto.snc.Indexes;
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
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.List;
import java.util.Map;

public interface TableAccess {
    Indexes getIndexesFromVDbIndex(SncEncodedQuery query);

    /**
     * Called with the combined column filter plus a name-in condition for each batch of tables.
     */
    TableColumnList getTableColumnsFromDictionary(SncEncodedQuery query, FindSncObjectCallback callback);

    /**
     * An empty query is used to load the whole sys_db_object list, and a name-in query to fetch
     * specific tables.
     */
    TableList getTablesFromDbObjects(SncEncodedQuery query, FindSncObjectCallback callback);

    TableList getTablesFromDictionary(SncEncodedQuery query);

    /**
     * Takes no query, unlike the other dictionary read.
     */
    List<String> getTablesNamesFromDictionary();

    ViewList getViewsFromSysDbView(SncEncodedQuery query);

    ViewFieldList getViewFieldsFromViewTable(SncEncodedQuery query);

    TableOfViewList getTablesOfViewFromViewTable(SncEncodedQuery query);

    SncDataTypeList getAllDataTypesFromSysGlideObject();

    DictionaryOverrides getOverridesFromDictionaryEntryOverride(SncEncodedQuery query);

    /**
     * Inserts records into a table at ServiceNow.
     */
    InsertResponse insertData(String tableName, Map<String, Object> data);

    /**
     * Fetches table rotation groups for provided 'query'.
     */
    TableRotationGroups getDataFromTableRotationGroups(SncEncodedQuery query);

    /**
     * Fetches rotation schedules for provided 'query'.
     */
    RotationSchedules getDataFromRotationSchedules(SncEncodedQuery query);
}
