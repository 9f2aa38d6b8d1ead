package com.lordeTia.util;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dto.snc.DictionaryOverrides;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.logging.TaskLoggerNoop;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;
import com.lordeTia.ws.FindSncObjectCallback;
import com.lordeTia.ws.FindSncObjectConfig;
import com.lordeTia.ws.SncService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayValueTypeResolver {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final List<String> BOOLEAN_BASED_TYPES = List.of("boolean");
    public static final List<String> DATE_BASED_TYPES = List.of("date", "glide_date");
    public static final List<String> DATE_TIME_BASED_TYPES = List.of("timer", "", "datetime", "glide_date_time", "glide_time", "glide_duration");
    public static final List<String> DECIMAL_BASED_TYPES = List.of("percent_complete", "decimal", "currency", "price");
    public static final List<String> FLOAT_BASED_TYPES = List.of("metric_gauge", "metric_counter", "metric_derive", "metric_absolute", "float");
    public static final List<String> INTEGER_BASED_TYPES = List.of("", "", "month_of_year", "order_index", "integer", "nl_task_int1","repeat_count", "auto_increment", "integer_time","integer_date");;

    private static final Set<String> NON_STRINGS = new HashSet<>();

    static {
        NON_STRINGS.addAll(BOOLEAN_BASED_TYPES);
        NON_STRINGS.addAll(DATE_BASED_TYPES);
        NON_STRINGS.addAll(DATE_TIME_BASED_TYPES);
        NON_STRINGS.addAll(INTEGER_BASED_TYPES);
        NON_STRINGS.addAll(DECIMAL_BASED_TYPES);
        NON_STRINGS.addAll(FLOAT_BASED_TYPES);
    }

    private final Map<String, String> snowWSObjectsNames;
    private final SnowDataType fallbackDisplayValueSnowDataType;
    private final SncService sncService;
    private final int maxLengthForNonStrings;
    private final TaskLogger debugLogger;

    public DisplayValueTypeResolver(
        Map<String, String> snowWSObjectsNames,
        SnowDataType fallbackDisplayValueSnowDataType,
        SncService sncService,
        int maxLengthForNonStrings,
        TaskLogger taskLogger,
        boolean debugLogging
    ) {
        this.snowWSObjectsNames = snowWSObjectsNames;
        this.fallbackDisplayValueSnowDataType = fallbackDisplayValueSnowDataType;
        this.sncService = sncService;
        this.maxLengthForNonStrings = maxLengthForNonStrings;
        if (debugLogging) {
            this.debugLogger = taskLogger;
        } else {
            this.debugLogger = TaskLoggerNoop.INSTANCE;
        }
    }

    /**
     * Returns display value data types for referencing columns, keyed by column name.
     * <p>
     * For each column the reference chain is followed through the display value columns of the referenced
     * tables until the last table in the chain is reached; the data type is derived from its display value column.
     * List columns (glide_list) are resolved as arrays.
     *
     * @param tName   name of the table the columns belong to
     * @param columns All columns that need to retrieve its display values. It also takes into account {@link DictionaryOverrides}
     *                customizations.
     * @return Map of {column name, display value data type}
     */
    public Map<String, SnowDataType> getDisplayValueDataTypes(String tName, TableColumnList columns) {
        debugLogger.log("DisplayValue data types: start.", this.getClass());
        // columns, e.g. caller_id, cmd_ci
        Map<String, String> columnAndItsReferencedTable = columns.getReferencedColumnsSourceTables(snowWSObjectsNames);

        debugLogger.log("Columns and their referenced tables.", this.getClass());
        for (var e : columnAndItsReferencedTable.entrySet()) {
            debugLogger.log("{} -> {}", e.getKey(), e.getValue(), this.getClass());
        }

        // tables, e.g. cmn_location, sc_task
        // null, if column does not have a reference table --> these needs to be filtered before querying
        ImmutableList<String> referencedTableNames = columnAndItsReferencedTable.values().stream()
                .filter(Objects::nonNull)
                .filter(it -> !it.isEmpty())
                .distinct()
                .collect(ImmutableList.toImmutableList());

        DictionaryOverrides overrides = sncService.getDisplayValuesFromDictionaryEntryOverrides();
        TableList allTables = fetchAllReferencedTablesRecursively(referencedTableNames, overrides);
        debugLogger.log("All tables fetched: {}", allTables.stream().map(Table::getName).collect(Collectors.joining(", ")), this.getClass());

        Map<String, SnowDataType> displayValueDataTypeMap = new HashMap<>();
        for (var entry : columnAndItsReferencedTable.entrySet()) {
            String columnName = entry.getKey();
            String tableName = entry.getValue();
            // cmdb_ci
            Table lastReferencedTable = allTables.findByName(tableName);
            TableColumn column = columns.findByName(columnName);
            TableColumn dvColumn = null;

            boolean someReferencedDvColumnIsList = column != null && column.isList();
            boolean loopFound = false;

            // we are getting preceding table name to avoid situation when referenced table has display value column
            // that references its predecessor
            Set<String> tableProcessedLoopDetection = new HashSet<>(List.of(tName));
            debugLogger.log("Getting the last table in reference chain for: {}", columnName, this.getClass());
            // we should get the last table in the reference chain
            int i = 0;
            do {
                i++;
                debugLogger.log("{}. Referenced table: {}", i, lastReferencedTable != null ? lastReferencedTable.getName() : "null", this.getClass());
                if (lastReferencedTable != null) {
                    tableProcessedLoopDetection.add(lastReferencedTable.getName());
                    dvColumn = lastReferencedTable.getDisplayValueColumn(overrides);
                    debugLogger.log("Display value column: {}, type: {}, reference: {}", dvColumn != null ? dvColumn.getColumnName() : null, dvColumn != null ? dvColumn.getInternalType() : null, dvColumn != null ? dvColumn.getReference() : null, this.getClass());
                    if (dvColumn != null && StringUtilsExtension.hasText(dvColumn.getReference())) {
                        Table referencedTable = allTables.findByName(dvColumn.getReference());
                        if (referencedTable == null) {
                            debugLogger.log("Referenced table of DV column not found: dv column={}, reference={}", dvColumn != null ? dvColumn.getColumnName() : null, dvColumn != null ? dvColumn.getReference() : null, this.getClass());
                        }
                        if (referencedTable != null && tableProcessedLoopDetection.contains(referencedTable.getName())) {
                            loopFound = true; // guard for loop reference
                        } else {
                            lastReferencedTable = referencedTable;
                        }
                    }
                    someReferencedDvColumnIsList = someReferencedDvColumnIsList || (dvColumn != null && dvColumn.isList());
                }
            }
            while (lastReferencedTable != null && dvColumn != null && StringUtilsExtension.hasText(dvColumn.getReference()) && !loopFound);

            if (lastReferencedTable != null && dvColumn != null) {
                displayValueDataTypeMap.put(columnName, getSnowDataTypeForDisplayValueColumn(column, dvColumn, someReferencedDvColumnIsList));
            } else {
                // return default type for broken (not fetchable) display value types in referenced tables
                displayValueDataTypeMap.put(columnName, this.fallbackDisplayValueSnowDataType);
                debugLogger.log("Using fallback data type: {}={}", columnName, fallbackDisplayValueSnowDataType, this.getClass());
            }
        }
        debugLogger.log("DisplayValue data types: finished.", this.getClass());
        return displayValueDataTypeMap;
    }

    private TableList fetchAllReferencedTablesRecursively(ImmutableList<String> tableNames, DictionaryOverrides overrides) {
        List<String> tableNamesToProcess = new ArrayList<>(tableNames);
        Set<String> allTableNames = new HashSet<>(tableNamesToProcess);
        TableList allTables = new TableList();

        do {
            if (logger.isDebugEnabled()) {
                logger.debug("Tables to fetch: {}", StringUtilsExtension.join(tableNamesToProcess, ", "));
            }
            // fixing possible loop reference between tables
            // e.g. reference on table sc_cat_item is defined as display value of table sc_req_item
            // which has display value column reference to sc_cat_value and these whole end up in infinite loop

            FindSncObjectConfig findSncObjectConfig = new FindSncObjectConfig(
                FindSncObjectConfig.SkipNonExistingTables.YES,
                FindSncObjectConfig.SkipTablesWithoutSysIdColumn.YES,
                NOOP_FIND_SNC_OBJECT_CALLBACK
            );

            TableList referencedTables = sncService.findTables(tableNamesToProcess, findSncObjectConfig);

            tableNamesToProcess = new ArrayList<>();
            for (Table referencedTable : referencedTables) {
                if (referencedTable.getName() == null) {
                    continue;
                }
                allTables.add(referencedTable);
                allTableNames.add(referencedTable.getName());

                // check columns of this table and find display columns
                Optional<String> newTableToProcess = referencedTable.getReferenceTableNamesOfDisplayValueColumns(overrides);
                // if we find a columns with reference, we add the table name to process in next loop
                if (newTableToProcess.isPresent() && !allTableNames.contains(newTableToProcess.get())) {
                    tableNamesToProcess.add(newTableToProcess.get());
                }

            }
        } while (!tableNamesToProcess.isEmpty());
        return allTables;
    }


    private static final FindSncObjectCallback NOOP_FIND_SNC_OBJECT_CALLBACK = new FindSncObjectCallback();

    private SnowDataType getSnowDataTypeForDisplayValueColumn(
        TableColumn column,
        TableColumn dvColumn,
        boolean someReferencedDvColumnIsList
    ) {

        SnowDataType snowDataType;

        boolean isArray = dvColumn.isArray();
        Integer maxLength = dvColumn.getMaxLength();

        // if dv is reference or document_id - returning default
        if (dvColumn.isDocumentReference() || dvColumn.isReference()) {
            snowDataType = this.fallbackDisplayValueSnowDataType;
        } else {
            if (NON_STRINGS.contains(dvColumn.getInternalType())) {
                maxLength = maxLengthForNonStrings;
            }

            /*
               E.g. u_problem
               dictionary UI type suggestion (8)
               DV column u_chat, UI type string, max_len 1000
               dictionary reference.u_chat.column UI type wiki (24)(max length 4000)
                -> use 4000
             */
            if ((column != null) && (maxLength != null)
                && (column.getMaxLength() != null) && (column.getMaxLength() > maxLength)
                && (column.isSuggestionChoice())) {
                maxLength = column.getMaxLength();
            }

            if ((column != null && "glide_list".equalsIgnoreCase(column.getInternalType()))
                || someReferencedDvColumnIsList) {
                isArray = true;
            }
            snowDataType = new SnowDataType("string", maxLength, isArray);
        }

        debugLogger.log("Using data type: {}={}", dvColumn.getColumnName(), snowDataType, this.getClass());
        return snowDataType;
    }
}
