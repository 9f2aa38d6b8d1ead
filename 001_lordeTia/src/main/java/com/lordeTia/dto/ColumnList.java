/*
 * List of ColumnDto with lookup by exact name, grouping of names under their table-prefix-stripped
 * form, and selection of the first form title column.
 */
package com.lordeTia.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ColumnList extends ArrayList<ColumnDto> {

    public ColumnList(Collection<? extends ColumnDto> c) {
        super(c);
    }

    public ColumnList() { }

    /**
     * Returns the first match or null; a null name throws NullPointerException once the list has
     * an element.
     */
    public ColumnDto findByName(String name) {
        return this.stream()
            .filter(col -> name.equals(col.getName()))
            .findFirst()
            .orElse(null);
    }

    public Map<String, List<String>> getColumnsGroupedByNameWithoutPrefix() {
        return this.stream()
                .collect(
                        Collectors.groupingBy(
                            col -> {
                                // Only a leading prefix plus underscore is removed, not inner
                                // occurrences. For example, prefix 'u' turns 'u_status'
                                // into 'status'.
                                var tablePrefix = !col.getColumnIdentifier().getTablePrefix().isEmpty()
                                        ? col.getColumnIdentifier().getTablePrefix() + "_"
                                        : "";
                                // With an empty prefix startsWith is true and nothing is cut.
                                // Columns with different prefixes can land in one group, for
                                // example 'u_status' and 'x_status' both under 'status'.
                                return col.getName().startsWith(tablePrefix)
                                        ? col.getName().substring(tablePrefix.length())
                                        : col.getName();
                            },
                            Collectors.mapping(ColumnDto::getName, Collectors.toList())
                        )
                );
    }

    /**
     * Returns null when no column is flagged as a form title column.
     */
    public ColumnDto getDisplayValueColumn() {
        return this.stream()
                .filter(ColumnDto::isFormTitleColumn)
                .findFirst()
                .orElse(null);
    }
}
