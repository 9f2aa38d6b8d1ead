/*
 * Turns excluded column names for a view into the restricted column names of the view's tables.
 */
package com.lordeTia.service.mirror.dataProvider;

import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.Collection;
import java.util.Set;

public interface ExcludedColumnsForViewsProcessor {
    Set<String> prepareExcludedColumns(
        String tableName,
        ReferenceFieldType referenceFieldType,
        Collection<String> excludeColumns
    );


}
