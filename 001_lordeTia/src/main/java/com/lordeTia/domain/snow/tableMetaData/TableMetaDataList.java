package com.lordeTia.domain.snow.tableMetaData;

import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.SnowIndexEntityList;
import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.dto.snc.ColumnIdentifierSet;
import com.lordeTia.util.StringUtilsExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is a list of all metadata that is needed for a number of tables.
 */
public class TableMetaDataList extends ArrayList<TableMetaData> {




    public TableMetaDataList(int initialCapacity) {
        super(initialCapacity);
    }


    public TableMetaDataList(Collection<? extends TableMetaData> c) {
        super(c);
    }

    /**
     * Force usage of a list with the correct capacity of one.
     *
     * @return a list with the correct capacity of one
     */
    public static TableMetaDataList createSingleItemList() {
        return new TableMetaDataList(1);
    }

    /**
     * @return all indexes of all tables for all columns marked to sync
     */
    public SnowIndexEntityList getAllIndexesFromColumnsToSync() {
        // Indexes are gathered in list order from columns to sync only; tables with empty column
        // lists, such as attachments, add none.
        SnowIndexEntityList indexes = new SnowIndexEntityList();
        for (TableMetaData tableMetaData : this) {
            indexes.addAll(tableMetaData.getColumnsToSync().getIndexes());
        }
        return indexes;
    }

    public SnowColumnEntityListPerTable getColumnsToSyncPerTable() {
        // Keys are PrefixedTableName, which compares on the combined name alone, so two tables
        // with the same prefixed name share one key.
        SnowColumnEntityListPerTable map = new SnowColumnEntityListPerTable(this.size());
        for (TableMetaData tableMetaData : this) {
            map.put(tableMetaData.getPrefixedName(), new SnowColumnEntityList(tableMetaData.getColumnsToSync()));
        }
        return map;
    }

    public SnowColumnEntityListPerTable getColumnsToExcludePerTable() {
        SnowColumnEntityListPerTable map = new SnowColumnEntityListPerTable(this.size());
        for (TableMetaData tableMetaData : this) {
            map.put(tableMetaData.getPrefixedName(), new SnowColumnEntityList(tableMetaData.getColumnsNotToSync()));
        }
        return map;
    }

    /**
     * This method gets all columns that needs to be synced from all tables using the ColumnsToSync list
     *
     * @return a prefixed list of columns
     */
    public ColumnIdentifierSet getColumnIdentifiers() {
        // Each identifier pairs the column sys_id with the raw table prefix, which may be null
        // here. Attachment tables add nothing because their column lists are empty.
        ColumnIdentifierSet columnIdentifiers = new ColumnIdentifierSet();
        for (TableMetaData tableMetaData : this) {
            for (SnowColumnEntity columnEntity : tableMetaData.getColumnsToSync()) {
                columnIdentifiers.add(new ColumnIdentifier(columnEntity.getSysId(), tableMetaData.getPrefix()));
            }
        }
        return columnIdentifiers;
    }

    /**
     * Same as getColumnIdentifiers, but built from the excluded columns of each table.
     */
    public ColumnIdentifierSet getColumnIdentifiersOfExcludedColumns() {
        ColumnIdentifierSet columnIdentifiers = new ColumnIdentifierSet();
        for (TableMetaData tableMetaData : this) {
            for (SnowColumnEntity columnEntity : tableMetaData.getColumnsNotToSync()) {
                columnIdentifiers.add(new ColumnIdentifier(columnEntity.getSysId(), tableMetaData.getPrefix()));
            }
        }
        return columnIdentifiers;
    }


    /**
     * Keyed by prefixed name like the other per-table maps, and sized to the number of tables.
     */
    public SnowColumnEntityListPerTable getLatestColumnsPerTable() {
        SnowColumnEntityListPerTable map = new SnowColumnEntityListPerTable(this.size());
        for (TableMetaData tableMetaData : this) {
            map.put(tableMetaData.getPrefixedName(), new SnowColumnEntityList(tableMetaData.getLatestColumns()));
        }
        return map;
    }

    /**
     * One entry per table in list order, duplicates kept. A null prefix becomes a non-null string,
     * so the size always equals this list's size.
     */
    public List<String> getTablesPrefixes() {
        List<String> prefixes = new ArrayList<>(this.size());
        for (TableMetaData tableMetaData : this) {
            prefixes.add(StringUtilsExtension.getNonNullString(tableMetaData.getPrefix()));
        }
        return prefixes;
    }
}
