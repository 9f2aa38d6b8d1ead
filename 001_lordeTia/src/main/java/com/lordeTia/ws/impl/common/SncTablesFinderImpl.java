/*
 * Resolves ServiceNow table metadata for requested table names and attaches their columns.
 * findTables checks the cache first. For names the cache lacks, it searches the full sys_db_object
 * list and then a targeted sys_db_object query, and, if enabled, sys_dictionary. Columns are then
 * loaded from sys_dictionary in batches, sorted, optionally length-adjusted and checked for a
 * sys_id column. The column query filter is rebuilt by each injected setter, so it is only
 * complete once all three column properties are set. A FindSncObjectConfig carries the progress
 * callback and skip flags through every step.
 */
package com.lordeTia.ws.impl.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.dto.snc.SncDataTypeMap;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.dto.snc.TableColumn;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.dto.snc.TableList;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.cache.CacheService;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.ws.FindSncObjectConfig;
import com.lordeTia.ws.SncWebServiceTablesNotExistException;
import com.lordeTia.ws.TablesAndItsColumnsMap;
import com.lordeTia.ws.impl.TableColumnAdjuster;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws.unmarshaller.NoSysIdColumnException;
import com.lordeTia.ws_impl.RecordBatchSize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Helper service retrieving from the Service Now table information such as table
 * properties (name, display name, parent, ...) and
 * table columns (name, display name, length, ...) from sys_db_object,
 * sys_dictionary and sys_glide_object.
 * <br/><br/>
 * The service also provides a fallback to load the missing tables information
 * from the sys_dictionary.
 */
@Component
public class SncTablesFinderImpl implements SncTablesFinder {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private String columnFilter;
    private boolean columnFilterOnlyActive;
    private boolean functionFieldsEnabled;
    protected static final String COLUMN_FILTER_ONLY_ACTIVE = "^active=true";
    protected static final String COLUMN_FILTER_FUNCTION_FIELDS_DISABLED = "^function_field=false" +
            "^ORfunction_field=";
    /**
     * Base encoded query for every sys_dictionary column request; buildColumnFilter recomputes it
     * from the three column settings each time one of them is injected.
     */
    private String columnFilterToUse = "";
    /**
     * Names exempt from the sys_id column check in getTableColumns.
     */
    private ImmutableSet<String> tablesAllowedNotToHaveSysId;

    private boolean dictionaryFallbackEnabled;

    @Autowired private CacheService cacheService;
    @Autowired private SysDbObjectTablesFinder sysDbObjectTablesFinder;
    @Autowired protected RecordBatchSize batchSize;
    @Autowired private TableColumnAdjuster tableColumnAdjuster;

    @Override
    public Table findTable(String tableName, TableAccess tableAccess) {
        // Rejects a null or empty name before any cache or remote lookup.
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        TableList tables = findTables(List.of(tableName), tableAccess);
        // If a missing table is tolerated because the config skips nonexistent tables, this count
        // check reports it instead.
        if (tables.size() != 1) {
            throw new LordeTiaException("Found " + tables.size() + " tables "
                    + "but exactly one (" + tableName + ") was expected.");
        }
        return tables.getFirst();
    }

    @Override
    public TableList findTables(List<String> names, TableAccess tableAccess) {
        return findTables(names, new FindSncObjectConfig(), tableAccess);
    }

    @Override
    public TableList findTables(List<String> names, FindSncObjectConfig config, TableAccess tableAccess) {
        // start and end bracket the whole lookup, and end is told whether every name came from the
        // cache.
        config.getCallback().start();
        TableList tables = cacheService.getTables(names);
        ImmutableList<String> missingNames = tables.findMissingNames(names);
        // Remote lookups run only when at least one name is missing from the cache, and only the
        // missing names are looked up.
        boolean servedFromCache = missingNames.isEmpty();
        if (!servedFromCache) {
            TableList allTablesFromSysDbObject = sysDbObjectTablesFinder.findAll(tableAccess, config.getCallback());
            tables.addAll(findTablesInServiceNow(allTablesFromSysDbObject, missingNames, config, tableAccess));
        }
        // The result is cached even when it was served entirely from the cache.
        cacheService.cacheTables(tables);
        config.getCallback().end(servedFromCache);
        return tables;
    }

    private TableList findTablesInServiceNow(TableList allTablesFromSysDbObject, ImmutableList<String> names,
                                             FindSncObjectConfig config, TableAccess tableAccess) {
        // Lookup order is: the full sys_db_object list, then a sys_db_object query restricted to
        // the remaining names, then, if enabled, sys_dictionary. For example, with a in the full
        // list, b found only by the restricted query and c in neither, c is the only name that
        // reaches the fallback.
        TableList tables = allTablesFromSysDbObject.findByNames(names);
        logMissingParentTables(tables);
        ImmutableList<String> missingTables = tables.findMissingNames(names);

        if (!missingTables.isEmpty()) {
            tables.addAll(sysDbObjectTablesFinder.findMissing(missingTables, tableAccess, config.getCallback()));
            missingTables = tables.findMissingNames(names);
        }

        if (!missingTables.isEmpty() && dictionaryFallbackEnabled) {
            tables.addAll(getTablesFromDictionary(missingTables, tableAccess));
            logger.warn("Loading tables from sys_dictionary because we did not find them "
                    + "in sys_db_object: {}", StringUtilsExtension.join(missingTables, ", "));
            missingTables = tables.findMissingNames(names);
            if (! missingTables.isEmpty()) {
                logger.info("Tables that we did not find in sys_db_object nor in sys_dictionary: {}",
                        StringUtilsExtension.join(missingTables, ", "));
            }
        }
        // Names still unresolved at this point abort the lookup unless the config allows skipping
        // them.
        if (!missingTables.isEmpty() && !config.isSkipNotExistingTables()) {
            throw new SncWebServiceTablesNotExistException(missingTables);
        }

        // Columns are loaded for parent tables as well, not only the requested ones, so inherited
        // columns are available on the returned tables.
        TableList tablesIncludingParents = tables.getTablesIncludingParents();
        setTableColumnsAndParentTable(tablesIncludingParents, config, tableAccess);
        return tables;
    }

    private void logMissingParentTables(TableList tables) {
        List<String> missingParents = new ArrayList<>(0);
        // Walks each table and its parent chain, collecting parent sys_ids that are set but did
        // not resolve to a parent table object.
        tables.visitThisTableAndAllParents(table -> {
            if (table.getParentSysId() != null && table.getParentTable() == null) {
                missingParents.add(table.getParentSysId());
            }
        });
        if (!missingParents.isEmpty()) {
            logger.error("Could not find parent tables with sysIds={}!",
                    StringUtilsExtension.join(missingParents, ", "));
        }
    }

    protected void setTableColumnsAndParentTable(TableList tables, FindSncObjectConfig config,
                                                 TableAccess tableAccess) {
        // An empty list returns before the column-loading callbacks fire.
        if (tables.isEmpty()) return;

        config.getCallback().beforeLoadingColumns();

        ImmutableList<String> tableNames = tables.getNames();
        tables.setColumns(getTableColumns(tableNames, config, tableAccess));

        config.getCallback().afterLoadingColumns();
    }

    private TablesAndItsColumnsMap getTableColumns(ImmutableList<String> tables, FindSncObjectConfig config,
                                                   TableAccess tableAccess) {
        if (tables == null || tables.isEmpty()) {
            return new TablesAndItsColumnsMap();
        }

        int metaBatchSize = batchSize.metaDataRecordBatchSize();
        // Integer division halves the metadata batch size, so a batch size of 201 allows 100 table
        // names per query.
        int namesPerBatch = metaBatchSize / 2;
        // The initial capacity assumes about ten columns per table; it only sizes the list.
        TableColumnList tableColumnList = new TableColumnList(tables.size() * 10);

        CollectionUtils.iterateInBatches(tables, namesPerBatch, tablesBatch -> {
            // Each batch query starts from columnFilterToUse and adds a name-in condition for that
            // batch of tables.
            SncEncodedQuery query = new SncEncodedQuery(columnFilterToUse).andFieldIn("name", tablesBatch);
            TableColumnList columnsFromDictionary = tableAccess.getTableColumnsFromDictionary(query, config.getCallback());
            tableColumnList.addAll(columnsFromDictionary);
        });

        logger.info("Columns fetched: {}", tableColumnList.size());
        //Sort by column name so the columns always come in the same order
        tableColumnList.sort(Comparator.comparing(TableColumn::getColumnName, Comparator.nullsFirst(String::compareTo)));

        if (config.getUseColumnAdjuster() == FindSncObjectConfig.UseColumnAdjuster.YES) {
            // Data types are needed only for this adjustment, so sys_glide_object is queried only
            // when the adjuster is requested and the data types are not cached.
            tableColumnAdjuster.fixTableColumnsLengthsToReal(tableColumnList, getAllServiceNowDatatypes(tableAccess));
        }

        TablesAndItsColumnsMap tablesAndItsColumnsMap = new TablesAndItsColumnsMap(tables, tableColumnList);
        List<String> tablesWithoutSysIdColumn = tablesAndItsColumnsMap.getTablesWithoutSysIdColumn(tablesAllowedNotToHaveSysId);
        // The list is stored on the config before the possible exception, so a caller that skips
        // such tables can still read which ones lacked sys_id.
        config.setTablesWithoutSysIdColumn(tablesWithoutSysIdColumn);
        if (! config.isSkipTablesWithoutSysIdColumn() && ! tablesWithoutSysIdColumn.isEmpty()) {
            throw new NoSysIdColumnException("Cannot process ServiceNow" +
                    " response because there is no sys_id column for " +
                    StringUtilsExtension.join(tablesWithoutSysIdColumn, ", ") + ". " +
                    "Please make sure to have read permission on this column.");
        }

        return tablesAndItsColumnsMap;
    }

    protected TableList getTablesFromDictionary(ImmutableList<String> names, TableAccess tableAccess) {
        // Restricts sys_dictionary to rows with internal_type collection whose name is among the
        // missing tables.
        SncEncodedQuery query = new SncEncodedQuery("internal_type=collection")
                .andFieldIn("name", names);
        return tableAccess.getTablesFromDictionary(query);
    }

    private void buildColumnFilter() {
        // Appends the optional clauses to the configured filter. For example, with a configured
        // filter X, onlyActive true and function fields disabled, the result is
        // X^active=true^function_field=false^ORfunction_field=.
        String filter = columnFilter;
        if (columnFilterOnlyActive) {
            filter += COLUMN_FILTER_ONLY_ACTIVE;
        }
        if (! functionFieldsEnabled) {
            filter += COLUMN_FILTER_FUNCTION_FIELDS_DISABLED;
        }
        columnFilterToUse = filter;
    }

    private SncDataTypeMap getAllServiceNowDatatypes(TableAccess tableAccess) {
        SncDataTypeMap dataTypes = cacheService.getDataTypes();
        if (dataTypes == null) {
            dataTypes = new SncDataTypeMap(tableAccess.getAllDataTypesFromSysGlideObject());
            cacheService.cacheDataTypes(dataTypes);
        }
        return dataTypes;
    }

    @Value("${lordeTia.replication.columns.dictionaryFilter}")
    public void setColumnFilter(String columnFilter) {
        this.columnFilter = columnFilter;
        buildColumnFilter();
    }

    @Value("${lordeTia.replication.columns.onlyActive}")
    public void setColumnFilterOnlyActive(boolean columnFilterOnlyActive) {
        this.columnFilterOnlyActive = columnFilterOnlyActive;
        buildColumnFilter();
    }

    @Value("${lordeTia.replication.functionFields.enabled}")
    public void setFunctionFieldsEnabled(boolean functionFieldsEnabled) {
        this.functionFieldsEnabled = functionFieldsEnabled;
        buildColumnFilter();
    }

    /**
     * Defaults to false, so the sys_dictionary fallback runs only when the property turns it on.
     */
    @Value("${lordeTia.replication.tables.dictionaryFallback.enabled:false}")
    public void setDictionaryFallbackEnabled(boolean dictionaryFallbackEnabled) {
        this.dictionaryFallbackEnabled = dictionaryFallbackEnabled;
    }

    @Value("${lordeTia.replication.tables.allowedNotToHaveSysId:}")
    public void setTablesAllowedNotToHaveSysId(String tablesAllowedNotToHaveSysId) {
        // A null or empty property gives an empty exemption set.
        if (tablesAllowedNotToHaveSysId == null || tablesAllowedNotToHaveSysId.isEmpty()) {
            this.tablesAllowedNotToHaveSysId = ImmutableSet.of();
        } else {
            // Entries are comma-separated and trimmed, and the set drops duplicates, so " a, b ,a"
            // gives {a, b}.
            String[] chunks = tablesAllowedNotToHaveSysId.split(",");
            ImmutableSet.Builder<String> setBuilder = ImmutableSet.builderWithExpectedSize(chunks.length);
            for (String chunk : chunks) {
                if (chunk != null) {
                    setBuilder.add(chunk.trim());
                }
            }
            this.tablesAllowedNotToHaveSysId = setBuilder.build();
        }
    }
}
