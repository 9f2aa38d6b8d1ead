/*
 * Checks that a view collects the excluded columns of all its tables, each tagged with its own
 * table's prefix. Both tables exclude a column with the same sys_id col1, yet the set must hold
 * two entries, told apart by prefix.
 */
package com.lordeTia.domain.snow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lordeTia.dto.snc.ColumnIdentifier;
import com.lordeTia.dto.snc.ColumnIdentifierSet;

import java.util.List;

import org.junit.jupiter.api.Test;

class SnowObjectEntityTest {

    @Test
    void excludedColumnsOfAViewCarryTheirOwnTablesPrefix() {
        SnowViewEntity view = new SnowViewEntity();
        view.setTables(List.of(tableWithExcludedColumn("inc"), tableWithExcludedColumn("task")));

        ColumnIdentifierSet excluded = view.getAllColumnsToExcludeIdentifiers();

        assertEquals(new ColumnIdentifierSet(List.of(new ColumnIdentifier("col1", "inc"), new ColumnIdentifier("col1", "task"))), excluded);
    }

    /**
     * Builds a table with the given prefix and one excluded column; the column's sys_id is col1 in
     * every call.
     */
    private static SnowTableEntity tableWithExcludedColumn(String prefix) {
        SnowTableEntity table = new SnowTableEntity();
        table.setPrefix(prefix);
        SnowColumnEntity column = new SnowColumnEntity();
        column.setName(prefix + "_comments");
        column.setSysId("col1");
        table.setExcludedColumns(List.of(column));
        return table;
    }
}
