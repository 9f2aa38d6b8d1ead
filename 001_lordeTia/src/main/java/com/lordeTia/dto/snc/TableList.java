/*
 * Holds Table objects and can filter them by name, link each table to its parent, push columns
 * into each table, copy them with parents cleared, and walk parent chains. setParentTables
 * resolves parents only among the tables in this same list, so a parent missing from the list is
 * set to null. That null link ends the walk in visitThisTableAndAllParents.
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Maps;
import com.lordeTia.ws.TablesAndItsColumnsMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * As with the other result lists, JSON carries the array under a "result" wrapper key.
 */
@JsonTypeName("result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class TableList extends AbstractSncObjectList<Table> {

    public TableList(final int initialCapacity) {
        super(initialCapacity);
    }

    public TableList(final Collection<? extends Table> c) {
        super(c);
    }

    public TableList() {
    }

    /**
     * The names go into a HashSet for constant-time lookups; matches keep this list's order, and
     * null tables are skipped.
     */
    public TableList findByNames(final List<String> names) {
        Set<String> namesSet = new HashSet<>(names);
        TableList found = new TableList(size());
        for (Table table : this) {
            if (table != null && namesSet.contains(table.getName())) {
                found.add(table);
            }
        }
        return found;
    }

    /**
     * Sets the parent table of each table, looked up by sys_id in this list, and returns this list.
     */
    public TableList setParentTables() {
        // A table whose parent sys_id has no match in this list gets a null parent, which
        // overwrites any parent it had. Tables without a parent sys_id are not touched.
        Map<String, Table> parentTables = getBySysIdMap();
        for (Table table : this) {
            if (table.getParentSysId() != null) {
                table.setParentTable(parentTables.get(table.getParentSysId()));
            }
        }
        return this;
    }

    public void setColumns(final TablesAndItsColumnsMap columnMap) {
        for (Table table : this) {
            // Each table takes its columns from the shared map through its own
            // setColumnsFromMapAndIgnoreParents.
            table.setColumnsFromMapAndIgnoreParents(columnMap);
        }
    }

    public TableList deepCopyWithNullParents() {
        TableList copy = new TableList(size());
        for (Table table : this) {
            copy.add(table.deepCopyWithNullParent());
        }
        return copy;
    }

    private Map<String, Table> getBySysIdMap() {
        Map<String, Table> map = Maps.newHashMapWithExpectedSize(size());
        for (Table table : this) {
            // Tables lacking a sys_id or a name are left out and so can never be found as parents.
            // With a repeated sys_id, the later table wins.
            if (table != null && table.getSysId() != null && table.getName() != null) {
                map.put(table.getSysId(), table);
            }
        }
        return map;
    }

    public TableList getTablesIncludingParents() {
        Set<String> sysIds = new HashSet<>();
        List<Table> tablesIncludingParents = new ArrayList<>();
        // Deduplicates by sys_id and keeps the first visit, with each table followed by its
        // ancestors: for [C with parent B, B with parent A] the walk from C adds C, B and A, and
        // the walk from B adds nothing new.
        visitThisTableAndAllParents(table -> {
            if (!sysIds.contains(table.getSysId())) {
                tablesIncludingParents.add(table);
                sysIds.add(table.getSysId());
            }
        });
        return new TableList(tablesIncludingParents);
    }

    public void visitThisTableAndAllParents(final Consumer<Table> consumer) {
        for (Table table : this) {
            Table currentTable = table;
            while (currentTable != null) {
                consumer.accept(currentTable);
                // The walk stops only when a table has no parent sys_id or a null parent table, so
                // each parent chain must end.
                currentTable = currentTable.getParentSysId() != null ? currentTable.getParentTable() : null;
            }
        }
    }
}
