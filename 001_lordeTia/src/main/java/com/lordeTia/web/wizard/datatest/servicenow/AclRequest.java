package com.lordeTia.web.wizard.datatest.servicenow;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.service.sysuimetadata.SncSysDataProvider;
import com.lordeTia.ws.AggregateQueryBuilder;
import com.lordeTia.ws.SncAggregatePluginTester;
import com.lordeTia.ws.SncReferenceFieldType;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.exception.SncIOException;
import com.lordeTia.ws.requests.SncColumnsToSync;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

/**
 * Logic for requesting tables data to test {@code acl} read (R) rights.
 */
public class AclRequest {
    private final Logger logger;
    private final SncAggregatePluginTester sncAggregatePluginTester;
    private final SncService sncService;
    private final AggregateQueryBuilder aggregateQueryBuilder;
    private final AclRequestConfig aclRequestConfig = new AclRequestConfig();
    /**
     * Columns requested per table. Tables missing from this map, such as sys_attachment_doc and
     * sys_ui_element, are read with sys_id alone.
     */
    private static final Map<String, List<String>> columnsOfTables = new HashMap<>();

    static {
        columnsOfTables.put(Tables.V_DB_INDEX_TABLE, List.of("sys_id", "index_name"));
        columnsOfTables.put(Tables.SYS_DICTIONARY_TABLE, SncColumnsToSync.SYS_DICTIONARY);
        columnsOfTables.put(Tables.SYS_DICTIONARY_OVERRIDE_TABLE, SncColumnsToSync.SYS_DICTIONARY_OVERRIDE);
        columnsOfTables.put(Tables.SYS_DB_OBJECT_TABLE, SncColumnsToSync.SYS_DB_OBJECT);
        columnsOfTables.put(Tables.SYS_GLIDE_OBJECT_TABLE, SncColumnsToSync.SYS_GLIDE_OBJECT);
        columnsOfTables.put(Tables.SYS_CHOICE_TABLE, SncSysDataProvider.COLUMNS_INCLUDED);
        columnsOfTables.put(Tables.SYS_DOCUMENTATION_TABLE, List.of("sys_id", "element", "label", "language"));
        columnsOfTables.put(Tables.SYS_UI_LIST_TABLE, List.of("sys_id"));
        columnsOfTables.put(Tables.SYS_UI_SECTION_TABLE, List.of("sys_id", "view"));
        columnsOfTables.put(Tables.SYS_UI_FORM_SECTION_TABLE, List.of("sys_id", "sys_ui_section"));
        columnsOfTables.put(Tables.SYS_UI_LIST_ELEMENT_TABLE, List.of("sys_id", "element", "position"));
        columnsOfTables.put(Tables.SYS_UI_FORM_TABLE, List.of("sys_id"));
        columnsOfTables.put(Tables.SYS_UI_VIEW_TABLE, List.of("sys_id"));
    }

    public AclRequest(Logger logger, SncAggregatePluginTester sncAggregatePluginTester, SncService sncService, AggregateQueryBuilder aggregateQueryBuilder) {
        this.logger = logger;
        this.sncAggregatePluginTester = sncAggregatePluginTester;
        this.sncService = sncService;
        this.aggregateQueryBuilder = aggregateQueryBuilder;
    }

    /**
     * Requests a keys of records from supplied tables to check whether they can be retrieved while checking {@code acl} read (R) rights.
     * In case "v_db_index" table was supplied as input parameter and the table does not exist, nothing happens (the table is not requested).
     *
     * @param mirrorDbId   Mirror database id.
     * @param tableNames   Names of tables to check.
     * @return AclRequestResult instance with information about testing results.
     */
    public AclRequestResult issue(Long mirrorDbId, List<String> tableNames) {
        // Each table lands in at most one list. A table in neither list passed, except a missing
        // v_db_index, which is skipped.
        List<String> errorTableNames = new LinkedList<>();
        List<String> emptyTableNames  = new LinkedList<>();
        // Empty until the aggregate plugin is probed. Only a true answer is kept: after a false
        // answer the probe runs again for the next table that returns no keys.
        Optional<Boolean> countingAvailable = Optional.empty();

        for(String tableName : tableNames) {
            SncEncodedQuery encodedQuery = new SncEncodedQuery();
            alterEncodedQueryForIndexTable(encodedQuery, tableName);
            Keys keys;

            try {
                // Only SncIOException is handled here; any other exception from the keys request
                // leaves this method.
                keys = getKeys(mirrorDbId, tableName, encodedQuery, sncService);
            } catch(SncIOException e) {
                String message = ExceptionUtils.getRootCauseMessage(e);
                
                // A v_db_index table that the instance does not expose is not an error and goes
                // into neither result list.
                if(Tables.V_DB_INDEX_TABLE.equals(tableName) && message.contains("Web service not found")) {
                    logger.info("Ignoring {} table while checking permissions - table does not exist.", tableName);
                    continue;
                }

                errorTableNames.add(tableName);
                continue;
            }

            logger.info("Table key: {}, keys: {}", tableName, keys.getCount());
            
            // Zero keys can mean either missing read rights or no rows. Only a confirmed count of
            // zero marks the table as empty; every other outcome counts as an error.
            if(keys.getCount() == 0) {
                logger.info("Got 0 keys from {}. Testing whether the table is empty or not.", tableName);
                
                try {
                    if(!countingAvailable.orElse(false)) {
                        logger.info("Checking if counting is supported (SOAP API requires a plugin for counting).");
                        countingAvailable = Optional.of(sncAggregatePluginTester.isAvailable(sncService));
                        logger.info("Counting is supported: {}", countingAvailable.get());
                    }
                    
                    Optional<Boolean> isEmpty = Optional.empty();

                    if(countingAvailable.orElse(false)) {
                        logger.info("Counting records in {}.", tableName);

                        AggregateResponse aggregateResponse = sncService.issueAggregateRequest(aggregateQueryBuilder
                                .countAggregateQuery(tableName, "sys_id", TableInfo.NO_SYS_SCOPE_COLUMN));
                        
                        logger.info("Table {} contains {} records.", tableName, aggregateResponse.getCount());

                        if(aggregateResponse.getCount() == 0) {
                            logger.info("Table {} is empty. Because of that, we were not able to test ACLs.", tableName);
                            isEmpty = Optional.of(true);
                        }
                    }

                    if(isEmpty.orElse(false)) {
                        emptyTableNames.add(tableName);
                    } else {
                        errorTableNames.add(tableName);
                    }

                } catch(Exception e) {
                    // A failure while probing or counting makes the table an error, never an empty
                    // table.
                    logger.info("Failed to count number of records in {}.", tableName);
                    errorTableNames.add(tableName);
                }

                continue;
            }

            // Tables without an entry in columnsOfTables fall back to sys_id only.
            List<String> columnsToRetrieve = columnsOfTables.getOrDefault(tableName, Collections.singletonList("sys_id"));
            MirrorColumns columns = new MirrorColumns();
            // sys_id is always the first column, typed as a 32-character GUID. Every other
            // requested column is mapped as a 255-character string.
            columns.add(new MirrorColumn("sys_id", "sys_id", "GUID", 32));

            for(String columnToRetrieve : columnsToRetrieve) {
                // columns list has already sys_id column
                if(!"sys_id".equalsIgnoreCase(columnToRetrieve)) {
                    columns.add(new MirrorColumn(columnToRetrieve, columnToRetrieve, "string", 255));
                }
            }

            // A fresh query gets the same v_db_index clause, so records are read under the same
            // filter as the keys.
            SncEncodedQuery getRecordsEncQuery = new SncEncodedQuery();
            alterEncodedQueryForIndexTable(getRecordsEncQuery, tableName);
            // columnsToRetrieve goes to the server unchanged and still includes sys_id when it is
            // listed.
            RecordList records;

            try {
                records = getRecords(mirrorDbId, tableName, getRecordsEncQuery, columns, columnsToRetrieve, sncService);
            } catch(SncIOException e) {
                logger.info("Failed to request records from {}: {}", tableName, ExceptionUtils.getRootCauseMessage(e));
                errorTableNames.add(tableName);
                continue;
            }

            logger.info("Requested {} records from {}. Got {} records.",
                    aclRequestConfig.getNumberOfRecordsPerRequest(), tableName, records.size());

            boolean containsColumn = checkContainsColumns(records, columnsToRetrieve);

            // Keys alone do not pass a table. It fails when no rows come back, or when any row
            // lacks a requested column.
            if(records.isEmpty() || containsColumn == false) {
                errorTableNames.add(tableName);
            }
        }
        
        return new AclRequestResult(errorTableNames, emptyTableNames);
    }

    /**
     * Gets keys for the supplied table based on the supplied encoded query.
     *
     * @param table        Table to get records from.
     * @param encodedQuery Encoded query that determines which records to get.
     * @param sncService   {@link SncService} that will service the request.
     * @return Returns Keys of the records based on the supplied query.
     */
    private Keys getKeys(Long mirrorDbId, String table, SncEncodedQuery encodedQuery, SncService sncService) {
        Keys keys;
        // At most repeat count plus one requests are made. With a repeat count of 1 the limits are
        // 250 and 500. For sys_attachment_doc, with 5, up to six requests reach 1500. A null
        // result is repeated like an empty one.
        int requestNumber = 0;
        int limit = 0;

        // Repeats the request with a growing limit while no keys are returned.
        do {
            // The limit grows before each request, so even the first keys request asks for 250.
            limit += aclRequestConfig.getNumberOfRecordsPerRepeatedRequest();
            if(requestNumber > 0) {
                logger.info("Repeating request for keys from {} because previous request returned no data.", table);
            }
            requestNumber++;
            keys = sncService.getKeys(new SncService.GetKeys(mirrorDbId, table, limit, encodedQuery, null));
        } while(requestNumber <= aclRequestConfig.getRepeatCount(table) && (keys == null || keys.getCount() == 0));

        return keys;
    }
    
    /**
     * Gets records of the supplied table based on the supplied encoded query.
     *
     * @param table        Table to get records from.
     * @param encodedQuery Encoded query that determines which records to get.
     * @param columns      {@link MirrorColumns} instance with a list of columns to put records into.
     * @param columnsToRetrieve   List of columns to que from server.
     * @param sncService   {@link SncService} that will service the request.
     * @return Returns instance of {@link RecordList} which contain those records.
     */
    private RecordList getRecords(Long mirrorDbId, String table, SncEncodedQuery encodedQuery, MirrorColumns columns, List<String> columnsToRetrieve, SncService sncService) {
        RecordList records;
        int requestNumber = 0;
        // The first request asks for only 5 records. Each repeat adds 250, giving 5 and 255 by
        // default, and up to 1255 over six requests for sys_attachment_doc.
        int limit = aclRequestConfig.getNumberOfRecordsPerRequest();
        
        do {
            if(requestNumber > 0) {
                logger.info("Repeating request for data from {} because previous request returned no data.", table);
            }
            requestNumber++;

            SncService.GetRecords getRecords = new SncService.GetRecords(mirrorDbId, table, encodedQuery, limit,
                    ReferenceFieldType.SYS_IDS, SncReferenceFieldType.SYS_IDS, columnsToRetrieve, Collections.emptyList(), null);

            records = sncService.getRecords(getRecords, columns);
            // The increase comes after the request, unlike in getKeys, so the first request keeps
            // the small limit.
            limit += aclRequestConfig.getNumberOfRecordsPerRepeatedRequest();
        } while(requestNumber <= aclRequestConfig.getRepeatCount(table) && (records == null || records.isEmpty()));
        
        return records;
    }
    
    /**
     * Returns true for an empty list, so the caller checks emptiness separately. All rows are
     * scanned without stopping early, so every missing column is logged with its 1-based row
     * number.
     */
    private boolean checkContainsColumns(RecordList records, List<String> columnsToRetrieve) {
        int i = 1;
        boolean containsColumns = true;
        
        for(RecordRow row : records) {
            for(String columnToRetrieve : columnsToRetrieve) {
                if(!row.containsColumn(columnToRetrieve)) {
                    logger.info("{}. record does not contain {} column even though it was requested.", i, columnToRetrieve);
                    containsColumns = false;
                }
            }
            
            i++;
        }
        
        return containsColumns;
    }
    
    /**
     * Adds a table_name clause to the encoded query when testing the v_db_index table.
     */
    private void alterEncodedQueryForIndexTable(SncEncodedQuery encodedQuery, String tableName) {
        if(Tables.V_DB_INDEX_TABLE.equals(tableName)) {
            // Both the keys request and the records request for v_db_index pass through here, so
            // they share this filter.
            encodedQuery.andAppend("table_name=sys_dictionary");
        }
    }
}
