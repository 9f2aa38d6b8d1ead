/*
 * Ordered, iterable collection of columns read from a database, with lookup by name that ignores
 * case. The constructor walks the list once to fill a name index keyed by the lower-cased name,
 * which findByName and containsByName read. Iteration, getNames and toString follow the list
 * order.
 */
package com.lordeTia.mirrordb.dto;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.lordeTia.util.collections.LinkedStringSet;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class ColumnsFromDb implements Iterable<ColumnFromDb> {

    private final ImmutableList<ColumnFromDb> list;

    // key is column name lowercase
    private final Map<String, ColumnFromDb> byName;

    public ColumnsFromDb(ImmutableList<ColumnFromDb> list) {
        // A null list becomes an empty one, so the other methods need no null checks.
        this.list = list != null ? list : ImmutableList.of();

        byName = Maps.newLinkedHashMapWithExpectedSize(this.list.size());
        for (final var col : this.list) {
            // Unnamed columns stay in the list and in iteration but cannot be found by name;
            // putIfAbsent keeps the first column when names differ only in case.
            if (col.getName() != null) {
                byName.putIfAbsent(col.getName().toLowerCase(Locale.ROOT), col);
            }
        }
    }

    public ColumnsFromDb() {
        this(ImmutableList.of());
    }

    public LinkedStringSet getNames() {
        // Names keep their original case and list order, and null names are streamed into the set
        // as well.
        return list.stream().map(ColumnFromDb::getName).collect(Collectors.toCollection(LinkedStringSet::new));
    }

    public ColumnFromDb findByName(String name) {
        if (name == null) {
            return null;
        }
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean containsByName(String name) {
        return findByName(name) != null;
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public String toString() {
        final var sb = new StringBuilder();

        // Joins columns with ", " and no trailing separator, e.g. "id int, title varchar(50)".
        boolean isFirst = true;
        for (ColumnFromDb columnFromDb : list) {
            if (!isFirst) {
                sb.append(", ");
            }
            sb.append(columnFromDb);
            isFirst = false;
        }

        return sb.toString();
    }

    @Override
    public Iterator<ColumnFromDb> iterator() {
        return list.iterator();
    }

}
