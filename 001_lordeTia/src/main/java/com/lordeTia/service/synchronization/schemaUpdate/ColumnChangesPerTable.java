/*
 * Holds column changes keyed by prefixed table name, with one SingleTableChanges per table, and
 * derives combined views from them. The Builder collects new columns per table into that map.
 * merge(ColumnChangesPerTable) combines two maps table by table, while merge() folds all tables
 * into one SingleTableChanges. The copy methods produce new maps with altered per-table values.
 * get never returns null: a table with no entry yields a fresh empty SingleTableChanges that is
 * not stored.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lordeTia.domain.snow.tableMetaData.PrefixedTableName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ColumnChangesPerTable {

    /**
     * One entry per table; HashMap iteration order is unspecified, so the order in which the loops
     * below visit tables is not fixed.
     */
    private final Map<PrefixedTableName, SingleTableChanges> map = new HashMap<>();


    /**
     * Folds every table's changes into one SingleTableChanges, starting from an empty instance and
     * keeping the value mergeChanges returns at each step; with an empty map the result is that
     * empty instance.
     */
    public SingleTableChanges merge() {
        SingleTableChanges singleTableChanges = new SingleTableChanges();
        for (Map.Entry<PrefixedTableName, SingleTableChanges> entry : map.entrySet()) {
            singleTableChanges = singleTableChanges.mergeChanges(entry.getValue());
        }
        return singleTableChanges;
    }


    public ColumnChangesPerTable merge(ColumnChangesPerTable toMerge) {
        ColumnChangesPerTable merged = new ColumnChangesPerTable();
        // putAll copies references, so the merged map holds the same SingleTableChanges instances
        // as this one; for a table present in both, mergeAndOverwriteChanges is called on an
        // instance this object also holds, and its return value is not used.
        merged.map.putAll(this.map);
        toMerge.map.forEach((prefixedTableName, changes) -> {
            SingleTableChanges singleTableChanges = merged.map.get(prefixedTableName);
            if (singleTableChanges == null) {
                merged.map.put(prefixedTableName, changes);
            } else {
                singleTableChanges.mergeAndOverwriteChanges(changes);
            }
        });
        return merged;
    }


    public void put(PrefixedTableName tableName, SingleTableChanges singleTableChanges) {
        map.put(tableName, singleTableChanges);
    }

    /**
     * An unknown table yields a new empty SingleTableChanges that is not stored, so changes made
     * to that result are not kept in the map.
     */
    public SingleTableChanges get(PrefixedTableName tableName) {
        SingleTableChanges singleTableChanges = map.get(tableName);
        if (singleTableChanges == null) {
            singleTableChanges = new SingleTableChanges();
        }
        return singleTableChanges;
    }


    /**
     * True as soon as any table reports a change, stopping at the first one; false for an empty
     * map.
     */
    public boolean changeOccurred() {
        boolean changeOccurred = false;
        for (SingleTableChanges singleTableChanges : map.values()) {
            if (singleTableChanges.changeOccurred()) {
                changeOccurred = singleTableChanges.changeOccurred();
                break;
            }
        }
        return changeOccurred;
    }


    /**
     * Rebuilds each table's changes, keeping its added, updated, removed and sys-id-reassigned
     * columns but giving every table the same ChangedColumns instance passed in; this map is left
     * unchanged.
     */
    public ColumnChangesPerTable makeColumnUpdatesNotReflectedToMirrorDbAware(ChangedColumns columnUpdatesNotReflectedToMirrorDb) {
        ColumnChangesPerTable columnChangesPerTable = new ColumnChangesPerTable();
        for (Map.Entry<PrefixedTableName, SingleTableChanges> entry : map.entrySet()) {
            SingleTableChanges oldSTC = entry.getValue();
            SingleTableChanges singleTableChanges = new SingleTableChanges(
                    oldSTC.getColumnsAdded(),
                    oldSTC.getColumnsUpdated(),
                    oldSTC.getColumnsRemoved(),
                    columnUpdatesNotReflectedToMirrorDb,
                    oldSTC.getColumnsSysIdReassigned());
            columnChangesPerTable.put(entry.getKey(), singleTableChanges);
        }
        return columnChangesPerTable;
    }


    /**
     * Checks every table's updates without stopping early; the result is true only when no table
     * reports that it cannot be updated without dropping, and true for an empty map.
     */
    public boolean isUpdatableWithoutDropping() {
        boolean isUpdatableWithoutDropping = true;

        for (Map.Entry<PrefixedTableName, SingleTableChanges> entry : map.entrySet()) {
            if (!entry.getValue().getColumnsUpdated().isUpdatableWithoutDropping()) {
                isUpdatableWithoutDropping = false;
            }
        }

        return isUpdatableWithoutDropping;
    }


    /**
     * Accumulates new columns per table; ArrayListMultimap keeps duplicates and insertion order
     * within a table.
     */
    public static class Builder {

        private final Multimap<PrefixedTableName, ChangedColumn> newColumns = ArrayListMultimap.create();


        public Builder withNewColumn(PrefixedTableName prefixedTableName, ChangedColumn newColumn) {
            newColumns.put(prefixedTableName, newColumn);
            return this;
        }


        public ColumnChangesPerTable build() {
            ColumnChangesPerTable columnChangesPerTable = new ColumnChangesPerTable();

            for (PrefixedTableName prefixedTableName : newColumns.keySet()) {
                Collection<ChangedColumn> newColumnsOfTable = newColumns.get(prefixedTableName);
                // Each table gets its new columns as a fresh list, an empty Updates and an empty
                // list as the third argument, so built instances describe additions only.
                SingleTableChanges singleTableChanges = new SingleTableChanges(new ArrayList<>(newColumnsOfTable), new Updates(), new ArrayList<>(0));
                columnChangesPerTable.put(prefixedTableName, singleTableChanges);
            }

            return columnChangesPerTable;
        }
    }


    /**
     * Returns the map's live key set, so later puts show through it and removals made through it
     * affect this object.
     */
    public Set<PrefixedTableName> getPrefixedTableNames() {
        return map.keySet();
    }


    /**
     * @return new {@link ColumnChangesPerTable} instance with new or removed columns - we exclude the updates.
     */
    public ColumnChangesPerTable getCopyWithoutUpdatedColumns() {
        ColumnChangesPerTable copy = new ColumnChangesPerTable();
        map.forEach((key, value) -> copy.put(key, value.getCopyWithoutUpdatedColumns()));
        return copy;
    }
}
