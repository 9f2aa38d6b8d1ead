/*
 * Insertion-ordered set of column identifiers. Each helper returns a new set or list rather than
 * changing this one: the difference with another set, a filter by table prefix, and the sys_ids in
 * iteration order.
 */
package com.lordeTia.dto.snc;

import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.util.collections.StringList;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ColumnIdentifierSet extends LinkedHashSet<ColumnIdentifier> {

    public ColumnIdentifierSet() {
    }

    /**
     * A null collection yields an empty set instead of failing.
     */
    public ColumnIdentifierSet(Collection<? extends ColumnIdentifier> c) {
        if (c != null) {
            this.addAll(c);
        }
    }

    public static ColumnIdentifierSet getNewInstance() {
        return new ColumnIdentifierSet();
    }

    public ColumnIdentifierSet subtract(ColumnIdentifierSet columnIdentifiers) {
        return new ColumnIdentifierSet(CollectionUtils.subtractSets(this, columnIdentifiers));
    }

    public ColumnIdentifierSet findByPrefix(String prefix) {
        // Null is treated as the empty prefix, which matches identifiers built without one.
        if (prefix == null) {
            prefix = "";
        }
        ColumnIdentifierSet set = new ColumnIdentifierSet();
        for (ColumnIdentifier columnIdentifier : this) {
            if (prefix.equals(columnIdentifier.getTablePrefix())) {
                set.add(columnIdentifier);
            }
        }
        return set;
    }

    public StringList getSysIds() {
        // Identifiers differ by prefix, so the same sys_id under two prefixes appears twice in
        // this list.
        StringList sysIds = new ArrayListStringStringList(this.size());
        for (ColumnIdentifier columnIdentifier : this) {
            sysIds.add(columnIdentifier.getColumnSysId());
        }
        return sysIds;
    }
}
