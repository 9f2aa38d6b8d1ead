/*
 * Decides whether one fixed column must be excluded, on top of the configured exclusions, for
 * tables that are or contain a fixed parent table. get returns a one-element list only when the
 * property is enabled, the reference type is BOTH, the object is such a Table and the column is
 * not already in excludedColumns. Otherwise it returns an empty list.
 */
package com.lordeTia.service.synchronization.settings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.Table;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SpecialExcludedColumnsImpl implements SpecialExcludedColumnsProvider {

    private static final String TABLE_NAME = "task";
    private static final String COLUMN_NAME = "comments_and_work_notes";
    /**
     * Public set holding the same column name, for use outside this class.
     */
    public static final ImmutableSet<String> EMPTY_STRING_COLUMNS = ImmutableSet.of(COLUMN_NAME);
    private static final ImmutableList<String> SPECIAL_EXCLUDED_COLUMNS = ImmutableList.of(COLUMN_NAME);

    @Value("${lordeTia.ws.useSpecialExcludedColumns}")
    private Boolean useSpecialExcludedColumns;

    @Override
    public ImmutableList<String> get(AbstractSncObject abstractSncObject, List<String> excludedColumns, ReferenceFieldType referenceFieldType) {
        return useSpecialExcludedColumns
                && ReferenceFieldType.BOTH == referenceFieldType
                && abstractSncObject instanceof Table
                && ((Table) abstractSncObject).isOrContainsParentTableByName(TABLE_NAME)
                && !excludedColumns.contains(COLUMN_NAME)
                ? SPECIAL_EXCLUDED_COLUMNS : ImmutableList.of();
    }
}
