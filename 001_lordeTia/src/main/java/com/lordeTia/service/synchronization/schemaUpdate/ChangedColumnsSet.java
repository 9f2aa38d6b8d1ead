package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Insertion-ordered set of changed columns. Columns are unique by name and sysId together, so the same name
 * with a different sysId is a different column.
 * */
public class ChangedColumnsSet extends LinkedHashSet<ChangedColumn> {

    public ChangedColumnsSet() {
    }

    /**
     * Duplicates in the source are dropped; first occurrences keep their order.
     */
    public ChangedColumnsSet(Collection<? extends ChangedColumn> c) {
        super(c);
    }

    /**
     * A name appears twice when two columns share it with different sysIds.
     */
    public StringList getNames() {
        StringList names = new ArrayListStringStringList(size());
        for (ChangedColumn column : this) {
            names.add(column.name());
        }
        return names;
    }

}
