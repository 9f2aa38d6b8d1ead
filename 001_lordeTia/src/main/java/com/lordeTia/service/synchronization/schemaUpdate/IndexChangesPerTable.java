/*
 * Maps each table to its IndexChanges and combines them, either folding all tables into one
 * IndexChanges or merging two maps table by table into a new map.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.domain.snow.tableMetaData.PrefixedTableName;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IndexChangesPerTable {

    private final Map<PrefixedTableName, IndexChanges> map = new HashMap<>();


    public void put(PrefixedTableName tableName, IndexChanges indexChanges) {
        map.put(tableName, indexChanges);
    }

    public Set<Map.Entry<PrefixedTableName, IndexChanges>> entrySet() {
        return map.entrySet();
    }


    /**
     * An unknown table yields a new empty IndexChanges that is not stored.
     */
    public IndexChanges get(PrefixedTableName tableName) {
        IndexChanges indexChanges = map.get(tableName);
        if (indexChanges == null) {
            indexChanges = new IndexChanges();
        }
        return indexChanges;
    }


    /**
     * Stops at the first table with a change; false for an empty map.
     */
    public boolean changeOccurred() {
        boolean changeOccurred = false;
        for (IndexChanges indexChanges : map.values()) {
            if (indexChanges.changeOccurred()) {
                changeOccurred = indexChanges.changeOccurred();
                break;
            }
        }
        return changeOccurred;
    }


    public IndexChanges merge() {
        IndexChanges mergedIndexChanges = new IndexChanges();

        for (IndexChanges indexChanges : map.values()) {
            mergedIndexChanges = mergedIndexChanges.merge(indexChanges);
        }

        return mergedIndexChanges;
    }


    public IndexChangesPerTable merge(IndexChangesPerTable toMerge) {
        IndexChangesPerTable merged = new IndexChangesPerTable();
        merged.map.putAll(this.map);

        // Each table from toMerge is merged into an empty or existing entry, and the result
        // replaces that entry; IndexChanges.merge returns a new object, so entries still held by
        // this map are not altered.
        toMerge.map.forEach((tableName, indexChangesToMerge) -> {

            merged.map.computeIfAbsent(tableName, tableName1 -> new IndexChanges());
            merged.map.put(tableName, merged.map.get(tableName).merge(indexChangesToMerge));
        });

        return merged;
    }
}
