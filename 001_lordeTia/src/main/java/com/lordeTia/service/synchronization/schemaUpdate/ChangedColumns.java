/*
 * Ordered list of changed columns with projections to names or sysIds and a set-based difference
 * that keeps this list's order.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Collectors;

public class ChangedColumns extends LinkedList<ChangedColumn> {

    public ChangedColumns() {
    }

    public ChangedColumns(Collection<? extends ChangedColumn> c) {
        super(c);
    }

    public StringList getNames() {
        StringList names = new ArrayListStringStringList(size());
        for (ChangedColumn column : this) {
            names.add(column.name());
        }
        return names;
    }

    public StringList getSysIds() {
        return stream().map(ChangedColumn::sysId).collect(Collectors.toCollection(ArrayListStringStringList::new));
    }

    public Set<String> getSysIdsSet() {
        // Duplicate sysIds collapse, and the list order is not kept.
        return stream().map(ChangedColumn::sysId).collect(Collectors.toSet());
    }

    /**
     * Drops every column equal to one in toSubtract, which means the same name and the same sysId.
     * Order and duplicates are kept. Example: [a/1, b/2, a/3] minus [a/1] gives [b/2, a/3].
     */
    public ChangedColumns subtract(ChangedColumns toSubtract) {
        // A hash set makes each lookup constant time instead of scanning the other list.
        Set<ChangedColumn> toSubtractSet = new HashSet<>(toSubtract);
        ChangedColumns result = new ChangedColumns();
        for (ChangedColumn column : this) {
            if (!toSubtractSet.contains(column)) {
                result.add(column);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Joins each column's toString with ", ".
        return StringUtilsExtension.join(this, ", ");
    }
}
