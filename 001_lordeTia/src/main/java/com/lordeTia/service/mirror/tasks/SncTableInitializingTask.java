/*
 * Builds the SncTable that describes what a mirror job reads and stores it on the MirrorJobData.
 * execute chooses the full column list and the excluded columns: every column for attachment
 * syncs, otherwise the configured exclusions, widened further for display-value syncs. It then
 * picks a sys_id index, taking the view's master table for incremental views. It merges the
 * provider's special exclusions with deleted columns that are kept, and orders table prefixes
 * through PrefixOrder. shouldBeExecuted returns true for every input.
 */
package com.lordeTia.service.mirror.tasks;

import com.google.common.collect.ImmutableList;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.TableOfViewList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysColumnsProvider;
import com.lordeTia.service.mirror.SysColumnsProviderSupportObject;
import com.lordeTia.service.mirror.SysIdIndex;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;
import com.lordeTia.service.synchronization.settings.SpecialExcludedColumnsProvider;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SncTableInitializingTask extends BaseMirrorTask {

    /**
     * PrefixOrder holds no state, so this one instance is reused by every execute call.
     */
    private final PrefixOrder prefixOrder = new PrefixOrder();

    @Autowired
    private SpecialExcludedColumnsProvider specialExcludedColumnsProvider;
    
    @Override
    public void execute(MirrorJobData data) {
        SnowObjectEntity snowObject = data.getSync().getSnowObject();

        SnowColumnEntityListPerTable excludePerTable = snowObject.getTablesMetaData().getColumnsToExcludePerTable();
        StringList allColumns;
        ImmutableList<String> exclude;

        // For attachment and archive attachment syncs every column is excluded, since exclude is a
        // copy of allColumns.
        if (data.getSync().isAttachmentOrArchiveAttachmentType()) {
            allColumns = new ArrayListStringStringList(data.getSncObject().getAllColumns().getColumnNames());
            exclude = ImmutableList.copyOf(allColumns);
        } else {
            allColumns = snowObject.getLatestColumns().getNames();
            exclude = ImmutableList.copyOf(excludePerTable.getAllNamesMerged());

            // Display-value syncs keep only sys_id, plus reference columns unless the reference
            // type is SYS_IDS. For example, with columns sys_id, caller (a reference) and name,
            // only name is added here; under SYS_IDS both caller and name are added.
            if (data.isDisplayValueSync()) {
                ImmutableList.Builder<String> builder = ImmutableList.builder();
                builder.addAll(exclude);
                snowObject.getLatestColumns().forEach(snowColumn -> {
                    if (data.getSync().getReferenceFieldType() == ReferenceFieldType.SYS_IDS && !"sys_id".equals(snowColumn.getName())) {
                        builder.add(snowColumn.getName());
                    } else if (!snowColumn.isReferenceColumn() && !"sys_id".equals(snowColumn.getName())){
                        builder.add(snowColumn.getName());
                    }
                });
                exclude = builder.build();
            }
        }

        // The sys column provider is resolved by strategy from the object name, the object type
        // and the archive plugin option.
        SysColumnsProvider sysColumnsProvider = strategy.find(new SysColumnsProviderSupportObject(data.getSnowObject().getName(), data.getSncObjectType(), data.getSync().getOptions().getArchivePlugin()), SysColumnsProvider.class);

        SysIdIndex sysIdIndex;
        // An incremental view takes its sys_id from the master table's index within the view, so
        // the casts assume that incremental views are view objects. Every other object uses
        // ALL_KEYS.
        if (snowObject.isIncrementalView()) {
            View view = (View) data.getSncObject();
            int masterTableIndex = view.getTableIndex(((SnowViewEntity)snowObject).getMasterTable());
            sysIdIndex = new SysIdIndex(masterTableIndex);
        } else {
            sysIdIndex = SysIdIndex.ALL_KEYS;
        }

        // The provider receives the final exclude list, so any display-value exclusions are
        // already part of it.
        ImmutableList<String> specialExcludedColumns = withDeletedColumnsToKeep(data, specialExcludedColumnsProvider.get(data.getSncObject(), exclude, data.getSync().getReferenceFieldType()));

        // ViewInfo is flagged as a view only for the VIEW type, and its prefixes come in the order
        // that PrefixOrder computes.
        data.setSncTable(new SncTable(new SynchronizationTable(snowObject.getName(),
                sysColumnsProvider.getSysColumns(data.getSync()),
                sysIdIndex,
                ImmutableList.copyOf(allColumns),
                ImmutableList.copyOf(exclude),
                specialExcludedColumns,
                new ViewInfo(snowObject.getType() == SnowEntityDefinitionType.VIEW, prefixOrder.getProperlyOrderedPrefixes(snowObject, data.getSncObject())))));
    }

    /**
     * Returns the input unchanged for attachment syncs, or when auto schema update is on without
     * keeping deleted columns. Otherwise it appends the original names of kept deleted columns
     * that are not already present. For example, special [a, b] and kept [b, c, c] give [a, b, c].
     */
    private ImmutableList<String> withDeletedColumnsToKeep(MirrorJobData data, ImmutableList<String> specialExcludedColumns) {
        AutoSchemaUpdateConfig autoSchemaUpdateConfig = data.getMirrorJobSync().getAutoSchemaUpdateConfig();
        if (data.getSync().isAttachmentOrArchiveAttachmentType() || (autoSchemaUpdateConfig.isEnabled() && !autoSchemaUpdateConfig.isKeepDeletedColumns())) {
            return specialExcludedColumns;
        }

        // original names of deleted columns which are kept
        ImmutableList<String> columnsToKeep = new ColumnsNotToUpdate().prepareOriginalNamesOfDeletedColumnsToKeep(data.getSncObject(), data.getSync());

        // With nothing to keep, the input list is returned as is rather than rebuilt.
        if (columnsToKeep.isEmpty()) {
            return specialExcludedColumns;
        }
        // special excluded columns plus the kept deleted columns not already among them
        return ImmutableList.<String>builder().addAll(specialExcludedColumns).addAll(columnsToKeep.stream().filter(column -> !specialExcludedColumns.contains(column)).distinct().toList()).build();
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        return true;
    }

    public static class PrefixOrder {

        /**
         * Return properly ordered list of prefixes.
         *
         * For views, tables are ordered by their order in view, then by their position among the tables of the view.
         */
        public List<String> getProperlyOrderedPrefixes(SnowObjectEntity snowObjectEntity, AbstractSncObject sncObject) {
            // Objects that are not views use the table prefixes from their metadata in the order
            // given there.
            if (snowObjectEntity.getType() != SnowEntityDefinitionType.VIEW) {
                return snowObjectEntity.getTablesMetaData().getTablesPrefixes();
            }

            SnowViewEntity snowView = (SnowViewEntity) snowObjectEntity;
            View view = (View) sncObject;
            TableOfViewList tablesOfView = view.getTablesIncluded();

            List<Table> tablesToSort = new ArrayList<>(snowView.getTables().size());
            for (SnowTableEntity table : snowView.getTables()) {
                // The second key is the table name's position in the view's included-tables list.
                tablesToSort.add(new Table(table.getOrderInView(), tablesOfView.getIndexOf(table.getName()), table.getPrefix()));
            }
            // Sorts by order in view, then by position. For example, A (order 2, position 0), B
            // (order 1, position 1) and C (order 1, position 0) come out as C, B, A.
            tablesToSort.sort(Comparator.comparing(Table::getOrderInDb).thenComparing(Table::getOrderInSN));
            return tablesToSort.stream().map(Table::getPrefix).collect(Collectors.toList());
        }

        /**
         * info about a table in view: its order in view, its position among the tables of the view and its prefix
         */
        private static class Table {

            private final int orderInDb;
            private final int orderInSN;
            private final String prefix;


            public Table(int orderInDb, int orderInSN, String prefix) {
                this.orderInDb = orderInDb;
                this.orderInSN = orderInSN;
                this.prefix = prefix;
            }

            public int getOrderInDb() {
                return orderInDb;
            }

            public int getOrderInSN() {
                return orderInSN;
            }

            public String getPrefix() {
                return prefix;
            }
        }
    }
}
