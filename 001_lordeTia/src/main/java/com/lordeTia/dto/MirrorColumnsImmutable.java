/*
 * Holds a fixed, ordered list of mirror columns and builds from it, once at construction, a
 * parallel list of column names and a lookup keyed by lower-cased original name. The filtering and
 * sorting methods never change the receiver. Each builds a fresh instance through the list
 * constructor, so the name list and lookup are rebuilt for every result. Display-value columns are
 * recognised only by a "dv_" name prefix, and their names must be non-null because startsWith is
 * called on them.
 */
package com.lordeTia.dto;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;

public class MirrorColumnsImmutable implements Iterable<MirrorColumn> {

    /**
     * Shared empty instance handed out by empty(); of() with no arguments builds a new empty
     * instance instead.
     */
    private static final MirrorColumnsImmutable EMPTY = new MirrorColumnsImmutable(ImmutableList.of());

    private final ImmutableList<MirrorColumn> mirrorColumns;
    private final ImmutableList<String> columnNameList;
    /**
     * Keyed by getOriginalName() lower-cased; when two columns share an original name regardless
     * of case, the later one in the list wins.
     */
    private final Map<String, MirrorColumn> originalNameMap;

    public MirrorColumnsImmutable(ImmutableList<MirrorColumn> mirrorColumns) {
        this.mirrorColumns = mirrorColumns;
        ImmutableList.Builder<String> columnNameListBuilder = ImmutableList.builderWithExpectedSize(mirrorColumns.size());
        this.originalNameMap = Maps.newHashMapWithExpectedSize(mirrorColumns.size());
        for (MirrorColumn mirrorColumn : mirrorColumns) {
            columnNameListBuilder.add(mirrorColumn.getName());
            // Lower-casing here pairs with containsByOriginalNameCaseIgnoring, which lower-cases
            // its argument the same way before the lookup.
            originalNameMap.put(mirrorColumn.getOriginalName().toLowerCase(), mirrorColumn);
        }
        this.columnNameList = columnNameListBuilder.build();
    }

    public MirrorColumnsImmutable(Collection<MirrorColumn> mirrorColumns) {
        this(ImmutableList.copyOf(mirrorColumns));
    }

    public static MirrorColumnsImmutable of(MirrorColumn... mirrorColumns) {
        if (mirrorColumns.length == 0) {
            return new MirrorColumnsImmutable(ImmutableList.of());
        }
        return new MirrorColumnsImmutable(ImmutableList.copyOf(mirrorColumns));
    }

    public MirrorColumnsImmutable getColumnsSortedByName() {
        // A TreeSet treats columns whose names compare equal as duplicates, so only the first such
        // column survives; ObjectUtils.compare orders a null name before any other.
        SortedSet<MirrorColumn> sortedColumns = new TreeSet<>(
                (column1, column2) -> ObjectUtils.compare(column1.getName(), column2.getName())
        );
        sortedColumns.addAll(this.mirrorColumns);
        return new MirrorColumnsImmutable(ImmutableList.copyOf(sortedColumns));
    }

    public MirrorColumnsImmutable getNonDisplayValueColumnsSortedByName() {
        SortedSet<MirrorColumn> nonDisplayValueColumns = new TreeSet<>(
                (column1, column2) -> ObjectUtils.compare(column1.getName(), column2.getName())
        );
        for (MirrorColumn column : this.mirrorColumns) {
            if (!column.getName().startsWith("dv_")) {
                nonDisplayValueColumns.add(column);
            }
        }
        return new MirrorColumnsImmutable(ImmutableList.copyOf(nonDisplayValueColumns));
    }

    public MirrorColumnsImmutable getNonDisplayValueColumnsSortedByName(List<String> trailing) {
        SortedSet<MirrorColumn> nonDisplayValueColumns = new TreeSet<>(
                (column1, column2) -> {
                    // indexOf gives -1 for names not in trailing, so those sort first by name and
                    // listed names follow in list order; e.g. trailing [b, a] with columns a, c, b
                    // gives c, b, a.
                    int priority1 = trailing.indexOf(column1.getName());
                    int priority2 = trailing.indexOf(column2.getName());
                    if (priority1 != priority2) {
                        return Integer.compare(priority1, priority2);
                    }
                    return ObjectUtils.compare(column1.getName(), column2.getName());
                }
        );
        for (MirrorColumn column : this.mirrorColumns) {
            if (!column.getName().startsWith("dv_")) {
                nonDisplayValueColumns.add(column);
            }
        }
        return new MirrorColumnsImmutable(ImmutableList.copyOf(nonDisplayValueColumns));
    }

    public MirrorColumnsImmutable getNonDisplayValueColumns() {
        // Unlike the sorted variants, this keeps the original order and does not drop columns with
        // equal names.
        ImmutableList.Builder<MirrorColumn> nonDisplayValueColumns = ImmutableList.builder();
        for (MirrorColumn column : this.mirrorColumns) {
            if (!column.getName().startsWith("dv_")) {
                nonDisplayValueColumns.add(column);
            }
        }
        return new MirrorColumnsImmutable(nonDisplayValueColumns.build());
    }

    public boolean containsByOriginalNameCaseIgnoring(String originalName) {
        // A null name is reported as absent instead of failing on toLowerCase.
        if (originalName == null) {
            return false;
        }
        return originalNameMap.containsKey(originalName.toLowerCase());
    }

    public MirrorColumn get(int i) {
        return this.mirrorColumns.get(i);
    }

    @Override
    public Iterator<MirrorColumn> iterator() {
        return this.mirrorColumns.iterator();
    }

    public int size() {
        return this.mirrorColumns.size();
    }

    public ImmutableList<String> getColumnNames() {
        return this.columnNameList;
    }

    public static MirrorColumnsImmutable empty() {
        return EMPTY;
    }
}
