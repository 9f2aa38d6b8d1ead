/*
 * Bundles ConditionEntry constants into fixed filter lists for different views. Each group exposes
 * two lists: the list as given, and a copy in which MIRROR_TABLE_NAME is swapped for
 * MIRROR_FOLDER_NAME. The constructor builds both once, when the enum is initialized.
 * QUERY_BUILDER holds no entries and is the only group that isStatic reports as not static.
 */
package com.lordeTia.dao.filter;

import com.google.common.collect.ImmutableList;

import static com.lordeTia.dao.filter.ConditionEntry.*;

public enum ConditionEntryGroup {
    SYNCHRONIZATION(
        ImmutableList.of(
            SYNCHRONIZATION_NAME, SYNCHRONIZATION_TYPE, STATUS, DURATION, LAST_RUN, NEXT_RUN, ENABLED, USER_QUERY, MIRROR_TABLE_NAME, REFERENCE_FIELD_TYPE, DELETE_TYPE, INCLUDE_INHERITED_COLUMNS, AUTO_SCHEMA_UPDATE,
            CREATED_BY, CREATED_DATE, UPDATED_BY, UPDATED_DATE,
            SYNCHRONIZATION_INTERVAL, EXECUTION_TYPE, PRIORITY,
            INSERTED_COUNT, UPDATED_COUNT, DELETED_COUNT, TOTAL_COUNT, MIRROR_DATABASE, TAG, WORKFLOW
        )
    ),
    SYNCHRONIZATION_HISTORY(
        ImmutableList.of(
            STATUS, DURATION, LAST_RUN, DELETED_COUNT, INSERTED_COUNT, UPDATED_COUNT, TOTAL_COUNT
        )
    ),
    SYNCHRONIZATION_FULL_HISTORY(
        ImmutableList.of(
            SYNCHRONIZATION_NAME, SYNCHRONIZATION_TYPE, STATUS, DURATION, LAST_RUN, ENABLED, USER_QUERY, MIRROR_TABLE_NAME, REFERENCE_FIELD_TYPE, DELETE_TYPE, INCLUDE_INHERITED_COLUMNS, AUTO_SCHEMA_UPDATE,
            CREATED_BY, CREATED_DATE, UPDATED_BY, UPDATED_DATE,
            SYNCHRONIZATION_INTERVAL, EXECUTION_TYPE, PRIORITY,
            DELETED_COUNT, INSERTED_COUNT, UPDATED_COUNT, TOTAL_COUNT, MIRROR_DATABASE, TAG, WORKFLOW
        )
    ),
    DATA_VIEWER(ImmutableList.of(WORKFLOW, SYNCHRONIZATION_NAME, LAST_SUCCESSFUL_RUN, NEWEST_ENTRY, TOTAL_COUNT, SIZE, DISPLAY_VALUES, ATTACHMENTS, TABLE)),
    DATA_VIEWER_ATTACHMENT(ImmutableList.of(OBJECT_NAME, FILE_NAME, UPDATED_ON, CREATED_ON, SIZE)),
    QUERY_BUILDER(ImmutableList.of()),
    QUERY_BUILDER_BULK(ImmutableList.of(UPDATED_ON_QUERY_BUILDER, CREATED_ON_QUERY_BUILDER)),
    ;

    private final ImmutableList<ConditionEntry> entries;
    /**
     * This list has the same order and length as entries, and only the MIRROR_TABLE_NAME slot
     * differs. Groups without that entry, such as DATA_VIEWER, get the same elements as entries.
     */
    private final ImmutableList<ConditionEntry> entriesFolders;

    ConditionEntryGroup(ImmutableList<ConditionEntry> entries) {
        this.entries = entries;
        this.entriesFolders = entries.stream()
                .map(it -> (it == ConditionEntry.MIRROR_TABLE_NAME) ? ConditionEntry.MIRROR_FOLDER_NAME : it)
                .collect(ImmutableList.toImmutableList());
    }

    public ImmutableList<ConditionEntry> getEntries() {
        return entries;
    }

    public ImmutableList<ConditionEntry> getEntriesFolders() {
        return entriesFolders;
    }

    public boolean isStatic() {
        return this != QUERY_BUILDER;
    }
}
