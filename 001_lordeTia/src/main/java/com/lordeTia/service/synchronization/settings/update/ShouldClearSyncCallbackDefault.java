/*
 * Builds the baseline ShouldClearSync for a synchronization update by comparing the current entity
 * with the snapshot taken before its settings changed. It flags a changed encoded user query and a
 * reference field type change that the database schema cannot absorb. It also asks the injected
 * query modification config whether query changes delete data for this object type. The caller's
 * column changes and new-column treatment are passed through unchanged. The view and backup
 * subclasses call this method first, then rebuild the result with flags of their own.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.service.synchronization.settings.update.query.QueryModificationConfig;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

@Component
public class ShouldClearSyncCallbackDefault implements ShouldClearSyncCallback
{
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Protected so subclasses can reach it; the subclasses here only pass it to this constructor.
     */
    protected final QueryModificationConfig queryModificationConfig;

    public ShouldClearSyncCallbackDefault(QueryModificationConfig queryModificationConfig) {
        this.queryModificationConfig = queryModificationConfig;
    }

    @Override
    public ShouldClearSync shouldBeSynchronizationCleared(SynchronizationEntity sync,
                                                          SyncSnapshot previousSync,
                                                          ColumnChangesPerTable columnChangesPerTable,
                                                          ChangedColumns updatesNotReflectedToDb,
                                                          boolean considerTruncate,
                                                          NewColumnsTreatment newColumnsTreatment)
	{
        Assert.notNull(sync, "SynchronizationEntity must not be null");
        // This assertion dereferences previousSync before checking anything. It rejects a snapshot
        // that recorded no encoded query.
        Assert.notNull(previousSync.getEncodedQuery(), "previousUserQuery must not be null");

        String newUserQuery = sync.getSnowObject().getRawEncodedQuery();
        // nullSafeEquals treats two nulls as equal, so only a real difference counts as a change.
        // A null new query against a non-null old one counts as changed.
        boolean userQueryChanged =
                !ObjectUtils.nullSafeEquals(newUserQuery, previousSync.getEncodedQuery());

        // The negation makes this true only when isDbSchemaUpdatableChange reports that moving
        // from the old type to the new one cannot be applied as a schema update.
        boolean referenceFieldTypeNotUpdatableChange = !ReferenceFieldType.isDbSchemaUpdatableChange(
                previousSync.getReferenceFieldType(), sync.getReferenceFieldType());

        SnowColumnEntityListPerTable columnsToExcludePerTable = sync.getSnowObject()
                .getTablesMetaData()
                .getColumnsToExcludePerTable();

        // The master-table, full-to-incremental and backup-format flags are fixed at false here;
        // the view and backup subclasses supply their own values. Truncation holds only when the
        // caller allows it and the synchronization is not an archive workflow.
        ShouldClearSync shouldClearSync = new ShouldClearSync(columnChangesPerTable,
                userQueryChanged,
                queryModificationConfig.getQueryModification().isQueryModificationDeletesData(sync.getSnowObject().getType()),
                false,
                false,
                referenceFieldTypeNotUpdatableChange,
                false,
                updatesNotReflectedToDb,
                considerTruncate && !sync.isArchiveWorkflow(),
                newColumnsTreatment,
                columnsToExcludePerTable);

        logger.info("Constructed ShouldClearSync object: {}", shouldClearSync);

        return shouldClearSync;
	}
}
