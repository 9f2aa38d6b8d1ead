/*
 * Pairs per-table column changes with per-table index changes; a change occurred if either side
 * has one. merge combines two Changes. toString first flattens each side through its own merge and
 * then describes whichever side changed.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import java.util.Objects;

public class Changes {

    private final ColumnChangesPerTable columnChangesPerTable;
    private final IndexChangesPerTable indexChangesPerTable;

    public Changes() {
        this.columnChangesPerTable = new ColumnChangesPerTable();
        this.indexChangesPerTable = new IndexChangesPerTable();
    }

    public Changes(ColumnChangesPerTable columnChangesPerTable, IndexChangesPerTable indexChangesPerTable) {
        // Null arguments become empty containers, so neither field is ever null.
        this.columnChangesPerTable = Objects.requireNonNullElseGet(columnChangesPerTable, ColumnChangesPerTable::new);
        this.indexChangesPerTable = Objects.requireNonNullElseGet(indexChangesPerTable, IndexChangesPerTable::new);
    }

    public ColumnChangesPerTable getColumnChangesPerTable() {
        return columnChangesPerTable;
    }

    public IndexChangesPerTable getIndexChangesPerTable() {
        return indexChangesPerTable;
    }

    public boolean changeOccurred() {
        return columnChangesPerTable.changeOccurred() || indexChangesPerTable.changeOccurred();
    }

    @Override
    public String toString() {
        SingleTableChanges tableChanges = columnChangesPerTable.merge();
        IndexChanges indexChanges = indexChangesPerTable.merge();

        // When neither side changed, one message covers both.
        if (!tableChanges.changeOccurred() && !indexChanges.changeOccurred()) {
            return "No schema changes found.";
        }

        String tableChangesStr = tableChanges.changeOccurred() ? tableChanges.toString() : "No schema changes found.";
        String indexChangesStr = indexChanges.changeOccurred() ? indexChanges.toString() : "No index changes found.";

        return "Column changes: " + tableChangesStr + "\nIndex changes: " + indexChangesStr;
    }

    public Changes merge(Changes changes) {
        // Returns an existing instance rather than a new one when one side has no change, so the
        // result can share state with an input. Merging two unchanged objects returns the
        // argument.
        if (!this.changeOccurred()) {
            return changes;
        } else if (!changes.changeOccurred()) {
            return this;
        } else {
            return new Changes(
                    this.columnChangesPerTable.merge(changes.columnChangesPerTable),
                    this.indexChangesPerTable.merge(changes.indexChangesPerTable)
            );
        }
    }
}
