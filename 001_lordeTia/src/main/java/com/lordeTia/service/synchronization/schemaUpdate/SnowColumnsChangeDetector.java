package com.lordeTia.service.synchronization.schemaUpdate;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.dto.snc.TableColumnList;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

/**
 * Compares stored columns with live ones and returns the result as one SingleTableChanges. The
 * overloads differ only in the type carrying the live columns.
 */
public interface SnowColumnsChangeDetector
{
    public SingleTableChanges getChanges(
            final Long columnId,
            final ReferenceFieldType referenceFieldType,
            final SnowColumnEntityListWrapper storedColumnsEntityList,
            final TableColumnList liveColumns,
            final ImmutableSet<String> ignoredColumns);

    public SingleTableChanges getChanges(
            final Long columnId,
            final ReferenceFieldType referenceFieldType,
            final SnowColumnEntityList storedColumnsEntityList,
            final SnowColumnEntityList liveColumnsEntityList,
            final ImmutableSet<String> ignoredColumns);
}
