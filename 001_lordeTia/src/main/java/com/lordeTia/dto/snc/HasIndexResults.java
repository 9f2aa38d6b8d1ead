/*
 * Per-column index check results keyed by column name, with the unindexed column names computed
 * once at construction.
 */
package com.lordeTia.dto.snc;

import java.util.List;
import java.util.Map;

public class HasIndexResults {

    private final Map<String, HasIndexResult> results;
    private final List<String> unIndexedColumns;

    public HasIndexResults(Map<String, HasIndexResult> results) {
        this.results = results;
        // Computed once, so later changes to the passed map are seen by the lookups but not by
        // this list.
        this.unIndexedColumns = results.entrySet().stream().filter(e -> !e.getValue().getHasIndex()).map(Map.Entry::getKey).toList();
    }

    public boolean allResultsHaveIndexes(List<String> columnsToCheck) {
        // Columns with no entry in the results are not checked, so an unknown name or an empty
        // list still gives true.
        return results.entrySet().stream()
                .filter(it -> columnsToCheck.contains(it.getKey()))
                .allMatch(e -> e.getValue().getHasIndex());
    }

    public boolean isIndexed(String columnToCheck){
        // A column with no entry counts as not indexed.
        return results.containsKey(columnToCheck) && results.get(columnToCheck).getHasIndex();
    }

    public boolean allResultsHaveIndexes() {
        return unIndexedColumns.isEmpty();
    }

    public List<String> getUnindexedColumns() {
        return this.unIndexedColumns;
    }

}
