/*
 * Holds column lists per prefixed table name in a hash map sized for the expected number of
 * tables. Lookups never return null, and names can be merged across all tables into one set.
 */
package com.lordeTia.domain.snow;

import com.google.common.collect.Maps;
import com.lordeTia.domain.snow.tableMetaData.PrefixedTableName;
import com.lordeTia.util.collections.LinkedStringSet;
import com.lordeTia.util.collections.StringSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SnowColumnEntityListPerTable {

    private final Map<PrefixedTableName, SnowColumnEntityList> map;

    public SnowColumnEntityListPerTable(int size) {
        this.map = Maps.newHashMapWithExpectedSize(size);
    }

    public SnowColumnEntityListPerTable() {
        this.map = Maps.newHashMapWithExpectedSize(1);
    }

    public void put(PrefixedTableName tableName, SnowColumnEntityList columns) {
        this.map.put(tableName, columns);
    }

    public SnowColumnEntityList get(PrefixedTableName tableName) {
        // A missing table yields a new empty list that is not stored, so adding to it does not
        // register anything for that table.
        SnowColumnEntityList columns = this.map.get(tableName);
        if (columns == null) {
            columns = new SnowColumnEntityList();
        }
        return columns;
    }

    /**
     * Returns the live entry set, so removals through it change this holder.
     */
    public Set<Map.Entry<PrefixedTableName, SnowColumnEntityList>> getEntrySet() {
        return this.map.entrySet();
    }

    /**
     * The HashSet drops names repeated across tables, so the resulting set's order follows
     * hashing, not table or column order.
     */
    public StringSet getAllNamesMerged() {
        Set<String> set = new HashSet<>();
        for (SnowColumnEntityList columnEntityList : this.map.values()) {
            set.addAll(columnEntityList.getNames());
        }
        return new LinkedStringSet(set);
    }
}
