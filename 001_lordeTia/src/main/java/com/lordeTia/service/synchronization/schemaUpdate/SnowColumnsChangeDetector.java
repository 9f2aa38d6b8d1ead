/*
 * Contract for comparing a table's stored column definitions with another set of columns and
 * returning the differences as a SingleTableChanges. The two overloads differ only in how the
 * columns are supplied: either a stored entity wrapper against a TableColumnList, or two entity
 * lists holding the old and the new columns.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public interface SnowColumnsChangeDetector
{
    public SingleTableChanges getChanges(
            final Long mirrorDbId,
            final ReferenceFieldType referenceFieldType,
            final SnowColumnEntityListWrapper columnsDB,
            final TableColumnList columnsSN,
            final ImmutableSet<String> tableNamesHierarchy);

    public SingleTableChanges getChanges(
            final Long mirrorDbId,
            final ReferenceFieldType referenceFieldType,
            final SnowColumnEntityList oldColumns,
            final SnowColumnEntityList newColumns,
            final ImmutableSet<String> tableNamesHierarchy);
}
