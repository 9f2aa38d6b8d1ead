/*
 * Holds an ordered, immutable set of SysColumns, one per source table, and iterates over it. The
 * constructor derives each entry's sys id name and a SysColumn for it, in the same order.
 * getInstance and from build instances. getInstance hands back a shared default list when given
 * exactly the shared default SysColumns, and from(Collection) infers a single entry from the
 * column names it finds.
 */
package com.lordeTia.service.mirror;

import com.google.common.collect.ImmutableList;
import com.lordeTia.util.ToStringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SysColumnsList implements Iterable<SysColumns> {
    /**
     * Wraps the shared SysColumns default. getInstance returns this list when a one-entry input
     * holds that exact instance.
     */
    private static final SysColumnsList DEFAULT = new SysColumnsList(ImmutableList.of(SysColumns.getDefault()));
    private static final ImmutableList<SysColumn> DEFAULT_SYS_ID_COLUMNS = ImmutableList.of(new SysColumn(SysColumns.getDefault().getSysIdColumnName()));

    private final ImmutableList<SysColumns> list;
    private final ImmutableList<String> sysIdColumnNames;
    private final ImmutableList<SysColumn> sysIdColumns;

    public static SysColumnsList getInstance(ImmutableList<SysColumns> sysColumnsList) {
        // The == check relies on SysColumns.get returning its shared DEFAULT. An equal but
        // separate SysColumns object gets a new list. A null input becomes an empty list.
        if (sysColumnsList != null && sysColumnsList.size() == 1 && sysColumnsList.getFirst() == SysColumns.getDefault()) {
            return DEFAULT;
        }

        return new SysColumnsList(sysColumnsList != null ? sysColumnsList : ImmutableList.of());
    }

    private SysColumnsList(ImmutableList<SysColumns> sysColumnsList) {
        list = sysColumnsList;

        // Both derived lists are built here in list order, so index i in each matches get(i).
        ImmutableList.Builder<String> sysIdColumnNamesBuilder = ImmutableList.builderWithExpectedSize(sysColumnsList.size());
        list.forEach(sysColumns -> sysIdColumnNamesBuilder.add(sysColumns.getSysIdColumnName()));
        sysIdColumnNames = sysIdColumnNamesBuilder.build();

        ImmutableList.Builder<SysColumn> sysIdColumnsBuilder = ImmutableList.builder();
        list.forEach(sysColumns -> sysIdColumnsBuilder.add(new SysColumn(sysColumns.getSysIdColumnName())));
        sysIdColumns = sysIdColumnsBuilder.build();
    }

    public List<String> getSysIdColumnNames() {
        return sysIdColumnNames;
    }

    public ImmutableList<String> getReplicationColumnNames() {
        // Concatenates every entry's replication columns in order and keeps duplicates. For
        // example, entries [a] and [b, c] give [a, b, c]. The expected size is only a capacity
        // hint.
        ImmutableList.Builder<String> builder = ImmutableList.builderWithExpectedSize(list.size());

        for (SysColumns sc : this) {
            builder.addAll(sc.getReplicationDateColumns());
        }

        return builder.build();
    }

    public List<SysColumn> getSysIdColumns() {
        return sysIdColumns;
    }

    public static SysColumnsList getDefaultList() {
        return DEFAULT;
    }

    public static ImmutableList<SysColumn> getDefaultSysIdColumns() {
        return DEFAULT_SYS_ID_COLUMNS;
    }

    public static SysColumnsList from(SysColumns sysColumns) {
        return new SysColumnsList(ImmutableList.of(sysColumns));
    }

    /**
     * Builds a single SysColumns from the default sys column names present in the given columns.
     * sys_updated_on is used as replication column if present, otherwise sys_created_on.
     */
    public static SysColumnsList from(Collection<String> columns) {
        // Example: columns {sys_id, sys_created_on} give created sys_created_on, updated null, sys
        // id sys_id and replication [sys_created_on]. With neither date column present,
        // replication still defaults to [sys_created_on].
        final Set<String> columnsSet = new HashSet<>(columns);
        boolean hasCreatedOn = columnsSet.contains(SysColumns.DEFAULT_CREATED_ON_COLUMN_NAME);
        boolean hasUpdatedOn = columnsSet.contains(SysColumns.DEFAULT_UPDATED_ON_COLUMN_NAME);
        // Built with the constructor rather than SysColumns.get and wrapped by from, so the result
        // is never the shared default list.
        SysColumns sysColumns = new SysColumns(hasCreatedOn ? SysColumns.DEFAULT_CREATED_ON_COLUMN_NAME : null,
                hasUpdatedOn ? SysColumns.DEFAULT_UPDATED_ON_COLUMN_NAME : null,
                columnsSet.contains(SysColumns.DEFAULT_SYS_ID_COLUMN_NAME) ? SysColumns.DEFAULT_SYS_ID_COLUMN_NAME : null,
                hasUpdatedOn ? SysColumns.DEFAULT_UPDATED_ON_COLUMN_NAME_AS_LIST : SysColumns.DEFAULT_CREATED_ON_COLUMN_NAME_AS_LIST);

        return SysColumnsList.from(sysColumns);
    }

    @Override
    public String toString() {
        return ToStringUtils.collectionToString(list);
    }

    @Override
    public Iterator<SysColumns> iterator() {
        return list.iterator();
    }

    public int size() {
        return list.size();
    }

    public SysColumns get(int idx) {
        return list.get(idx);
    }
}
