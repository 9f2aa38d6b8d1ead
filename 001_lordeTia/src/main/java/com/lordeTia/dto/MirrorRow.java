/*
 * Represents one row as an insertion-ordered map from column to value, with lookups by exact
 * original name that scan entries and take the first match.
 */
package com.lordeTia.dto;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MirrorRow extends LinkedHashMap<MirrorColumn, Object> {

    public MirrorRow() {
        super();
    }

    public MirrorRow(List<Map.Entry<MirrorColumn, Object>> mirrorColumns, Comparator<Map.Entry<MirrorColumn, Object>> comparator) {
        // Entries are put in comparator order, so iteration follows it; a key already present
        // keeps its first position but takes the later value.
        mirrorColumns.stream().sorted(comparator).forEach(e -> put(e.getKey(), e.getValue()));
    }

    public boolean containsColumnName(String name) {
        return this.entrySet().stream()
                .anyMatch(entry -> name.equals(entry.getKey().getOriginalName()));
    }

    public Object getByColumnName(String name) {
        return this.entrySet().stream()
                .filter(entry -> name.equals(entry.getKey().getOriginalName()))
                .findFirst()
                .map(Map.Entry::getValue)
                .orElse(null);
    }

    public <T> T getAs(String name, Class<T> type) {
        Object value = getByColumnName(name);
        // Null comes back both for a missing column and for a value of another type.
        if (!type.isInstance(value))
            return null;
        return type.cast(value);
    }

}
