/*
 * Base mirror task that makes sure the target table, and when needed a temporary table, exist with
 * the right columns before replication runs. execute optionally drops the target after a
 * non-updatable metadata change, then either creates it or lets the subclass update its columns.
 * It next decides whether a temporary table is needed, and finally reports a step result key built
 * from both outcomes. Subclasses supply the columns and the column-update logic through
 * getColumnsToSync and updateTableColumns, and may hook into creation with afterTableCreated. The
 * task runs for all sources.
 */
package com.lordeTia.service.mirror.tasks.replication.targetTable;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.db.DeleteType;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.tasks.SourceAndTargetAwareBaseMirrorTask;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public abstract class AbstractCreateOrAlterTableTask extends SourceAndTargetAwareBaseMirrorTask {

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    protected MirrorDatabases mirrorDatabases;

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    /**
     * Order matters: the drop happens before the existence check, so a table dropped here is
     * recreated with the current columns in the same run.
     */
    @Override
    protected void execute(MirrorJobData jobData, SourceAndTarget sourceAndTarget, SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        final Migration migration = sourceAndTarget.getMigration();
        String tableName = migration.getTargetName();
        // Assert.hasLength throws IllegalArgumentException for a null or empty name, so no table
        // work is attempted without one.
        Assert.hasLength(tableName, "Mirror table name must not be null");

        // drop the table after a non-updatable metadata change when syncing to a temporary table is no longer enabled
        if (jobData.getLastLog() != null && jobData.getLastLog().getType() == ActivityType.META_DATA_NON_UPDATABLE_CHANGE) {
            // Options are dereferenced without a null check here, so a job whose last log is a
            // non-updatable metadata change must carry options.
            if (!jobData.getOptions().getCleanAndSyncToTmpTable().isEnabled()) {
                logWarning("During the last metadata update through 'Edit Synchronization' page, the 'Clean And Synchronize to temporary table' feature was enabled. But now it is disabled. " +
                        "LordeTia has to drop the mirror table and recreate it so that it mirrors the changes in metadata.");
                logWarning("Dropping mirror table '%s'", migration.getTargetName());
                migration.delete();
            }
        }

        // The diff stays null when the table is newly created; setStepResultKey reads it only in
        // the UPDATED branch.
        MirrorColumnsDiff mirrorColumnsDiff = null;
        CreateTargetTableResult createTargetTableResult;
        if (!migration.targetExists()) {
            logWarning("Creating a new table %s", tableName);
            migration.create(tableName, getColumnsToCreate(jobData));
            log("Table %s created", tableName);
            afterTableCreated(tableName, jobData, migration);
            createTargetTableResult = CreateTargetTableResult.CREATED;
        } else {
            mirrorColumnsDiff = updateTableColumns(tableName, jobData, migration);
            // An existing table counts as UPDATED only when the subclass reports at least one
            // column difference; zero differences means NOTHING.
            createTargetTableResult = mirrorColumnsDiff.diffCount() > 0 ? CreateTargetTableResult.UPDATED : CreateTargetTableResult.NOTHING;
        }
        CreateTmpTableResult tmpTableResult = createTmpTable(jobData, tableName, migration, sourceAndTarget);
        setStepResultKey(jobData, migration, tableName, createTargetTableResult, mirrorColumnsDiff, tmpTableResult);
    }

    /**
     * Picks one of six message keys: each target outcome (created, updated, intact) is paired with
     * whether a temporary table was created in this run; TMP_TABLE_ALREADY_EXISTS and
     * TMP_TABLE_NOT_USED both fall through to the plain key.
     */
    private void setStepResultKey(MirrorJobData jobData, Migration migration, String tableName, CreateTargetTableResult createTargetTableResult, MirrorColumnsDiff mirrorColumnsDiff, CreateTmpTableResult tmpTableResult) {
        if (createTargetTableResult == CreateTargetTableResult.CREATED) {
            if (tmpTableResult.type == CreateTmpTableResultType.TMP_TABLE_CREATED) {
                jobData.getPhaseManager().setStepResultKey("success.tableCreatedIncludingTmpTable", tableName, tmpTableResult.tableName);
            } else {
                jobData.getPhaseManager().setStepResultKey("success.tableCreated", tableName);
            }
        } else if (createTargetTableResult == CreateTargetTableResult.UPDATED) {
            int diffCount = mirrorColumnsDiff.diffCount();
            if (tmpTableResult.type == CreateTmpTableResultType.TMP_TABLE_CREATED) {
                jobData.getPhaseManager().setStepResultKey("success.tableUpdatedAndTmpCreated", tableName, diffCount, tmpTableResult.tableName);
            } else {
                jobData.getPhaseManager().setStepResultKey("success.tableUpdated", tableName, diffCount);
            }
        } else { // CreateTargetTableResult.NOTHING
            if (tmpTableResult.type == CreateTmpTableResultType.TMP_TABLE_CREATED) {
                jobData.getPhaseManager().setStepResultKey("success.tableIntactAndCreatedTmpTable", tableName, tmpTableResult.tableName);
            } else {
                jobData.getPhaseManager().setStepResultKey("success.tableIntact", tableName);
            }
        }
    }

    /**
     * Syncing to a temporary table takes precedence; only without it does a MERGE-based
     * replication config get its own upsert temporary table, under a different name from the
     * migration. In every other case no temporary table is used.
     */
    protected CreateTmpTableResult createTmpTable(MirrorJobData jobData, String tableName, Migration migration, SourceAndTarget sourceAndTarget) {
        if (jobData.useSyncToTmpTable()) {
            return createTmpTableIfNeeded(jobData, migration, migration.getTargetNameDuringMigration(), sourceAndTarget);
        } else if (mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getReplicationConfig().usesMergeInsteadOfUpsert()) {
            return createTmpTableIfNeeded(jobData, migration, migration.getTargetNameForUpsertDuringMigration(), sourceAndTarget);
        } else {
            return CreateTmpTableResult.NOT_USED;
        }
    }

    /**
     * An existing temporary table is reused as is and its columns are not checked; only a missing
     * one is built from the subclass's columns to sync.
     */
    private CreateTmpTableResult createTmpTableIfNeeded(MirrorJobData jobData, Migration migration, String tmpTableName, SourceAndTarget source) {
        if (migration.exists(tmpTableName)) {
            log("Temporary table %s already exists.", tmpTableName);
            return new CreateTmpTableResult(tmpTableName, CreateTmpTableResultType.TMP_TABLE_ALREADY_EXISTS);
        } else {
            logWarning("Creating a new temporary table %s", tmpTableName);

            MirrorColumns columnsToSync = getColumnsToSync(jobData).getCopy();
            final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId());
            final ReplicationConfig replicationConfig = mirrorDatabaseWrapper.getReplicationConfig();

            // A null synchronize-from date marks a clean sync.
            final boolean isCleanSync = jobData.getSynchronizeFromDate() == null;
            // True only when all three hold: a clean sync, syncing to a temporary table, and the
            // YES_RENAME_TABLE option; for example, an incremental sync with YES_RENAME_TABLE
            // gives false.
            final boolean tmpTableWillBeRenamedToTargetAfterCleanSyncFinished = isCleanSync && jobData.useSyncToTmpTable() && jobData.getOptions().getCleanAndSyncToTmpTable().getOption() == UseTmpTablesOption.YES_RENAME_TABLE;
            // Combines MERGE usage with a target type listed in UPSERT_USING_INTERMEDIARY_FILE; it
            // controls whether user-defined indexes are copied below.
            final boolean loadsDataToTmpTableViaIntermediateFileAndUsesMerge = replicationConfig.usesMergeInsteadOfUpsert() && DatabaseType.UPSERT_USING_INTERMEDIARY_FILE.contains(jobData.getMirrorDbType());

            boolean createAsTransient = jobData.getOptions().isCreateTemporaryTablesAsTransient();

            // If we are creating the tmp table and it will be used as a final table, we will create it as non-transient
            if(createAsTransient && tmpTableWillBeRenamedToTargetAfterCleanSyncFinished) {
                createAsTransient = false;
            }

            if (replicationConfig.usesMergeInsteadOfUpsert() && !tmpTableWillBeRenamedToTargetAfterCleanSyncFinished) {
                // the tmp table used for MERGE gets the deleted on audit column and, if enabled, the deleted flag column
                this.addDeletedOnAuditColumn(jobData, columnsToSync);
            }
            // Index settings for the sync are passed as data type converter options, together with
            // the transient flag and the default values, into the create-table config.
            DataTypeConverterOptions options = DataTypeConverterOptions.of(synapseIndexTypeSettings.get(jobData.getSync()));
            CreateTableConfig createTableConfig = CreateTableConfig.from(createAsTransient, prepareColumnsWithDefaultValue(jobData.getSync().getMirrorDbPriorityId()), options);
            migration.create(tmpTableName, columnsToSync, true, createTableConfig);
            // Indexes are skipped only for a MERGE table loaded through intermediary files that
            // will not become the target; a temporary table that will be renamed to the target
            // always gets them.
            if (!loadsDataToTmpTableViaIntermediateFileAndUsesMerge || tmpTableWillBeRenamedToTargetAfterCleanSyncFinished) {
                migration.copyUserDefinedIndexes(tmpTableName);
            }
            log("Table %s created.", tmpTableName);
            return new CreateTmpTableResult(tmpTableName, CreateTmpTableResultType.TMP_TABLE_CREATED);
        }
    }

    /**
     * Only targets that use intermediary files get defaults: created-on and updated-on both
     * default to the current date and time. Otherwise the map is empty and no column gets a
     * default.
     */
    private ImmutableMap<MirrorColumn, CreateTableConfig.DefaultValue> prepareColumnsWithDefaultValue(Long mirrorDbId) {
        ImmutableMap<MirrorColumn, CreateTableConfig.DefaultValue> columnsWithDefaultValue;
        if (mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().useIntermediaryFiles()) {
            // When intermediary files are used, the created/updated on audit columns default to the current date and time.
            columnsWithDefaultValue = ImmutableMap.of(mirrorAuditColumns.getCreatedOnAuditColumn(), CreateTableConfig.CurrentDateTimeDefaultValue.get(), mirrorAuditColumns.getUpdatedOnAuditColumn(), CreateTableConfig.CurrentDateTimeDefaultValue.get());
        } else {
            columnsWithDefaultValue = ImmutableMap.of();
        }
        return columnsWithDefaultValue;
    }

    /**
     * Adds the deleted-on column (and the flag column when configured) only for SOFT delete; a
     * missing delete config or another delete type leaves the columns unchanged.
     */
    protected void optionallyAddDeletedOnColumn(MirrorJobData jobData, MirrorColumns columns) {
        if (jobData.getOptions().getDeleteConfig() != null && jobData.getOptions().getDeleteConfig().getDeleteType() == DeleteType.SOFT) {
            this.addDeletedOnAuditColumn(jobData, columns);
        }
    }

    /**
     * Each column is added only if no column with the same original name is present, so repeated
     * calls do not duplicate it. The deleted flag column is added only when a delete config is set
     * and enables it.
     */
    private void addDeletedOnAuditColumn(MirrorJobData jobData, MirrorColumns columns) {
        MirrorColumn mirrorDeletedOn = MirrorColumn.getDeletedOnAuditColumn(auditColumnsConfig);
        if (!columns.containsByOriginalName(mirrorDeletedOn.getOriginalName())) {
            columns.add(MirrorColumn.getDeletedOnAuditColumn(auditColumnsConfig));
        }
        if (jobData.getOptions().getDeleteConfig() != null && jobData.getOptions().getDeleteConfig().isUseFlagColumn()) {
            // The flag column's name can be overridden through this property and is passed to
            // getDeletedFlagAuditColumn.
            String customName = propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.name", "");
            MirrorColumn deletedFlagAuditColumn = MirrorColumn.getDeletedFlagAuditColumn(auditColumnsConfig, customName);
            if (!columns.containsByOriginalName(deletedFlagAuditColumn.getOriginalName())) {
                columns.add(deletedFlagAuditColumn);
            }
        }
    }

    /**
     * Supplies the columns of the target and temporary tables; getColumnsToCreate falls back to
     * the same list unless overridden.
     */
    protected abstract MirrorColumns getColumnsToSync(MirrorJobData jobData);

    protected MirrorColumns getColumnsToCreate(MirrorJobData jobData) {
        return getColumnsToSync(jobData);
    }

    /**
     * No-op hook called only right after the target table is created, never after an update.
     */
    protected void afterTableCreated(String tableName, MirrorJobData jobData, Migration migration) {
    }

    /**
     * Must return a non-null diff, since execute calls diffCount on it to choose between UPDATED
     * and NOTHING.
     */
    protected abstract MirrorColumnsDiff updateTableColumns(String tableName, MirrorJobData jobData, Migration migration);

    protected enum CreateTmpTableResultType {
        TMP_TABLE_NOT_USED,
        TMP_TABLE_CREATED,
        TMP_TABLE_ALREADY_EXISTS
    }

    /**
     * NOT_USED is a shared instance with a null table name, and of returns it for
     * TMP_TABLE_NOT_USED, ignoring the given name in that case.
     */
    public static class CreateTmpTableResult {
        public static final CreateTmpTableResult NOT_USED = new CreateTmpTableResult(CreateTmpTableResultType.TMP_TABLE_NOT_USED);
        private final String tableName;
        private final CreateTmpTableResultType type;

        private CreateTmpTableResult(String tableName, CreateTmpTableResultType type) {
            this.tableName = tableName;
            this.type = type;
        }

        private CreateTmpTableResult(CreateTmpTableResultType type) {
            this(null, type);
        }

        protected static CreateTmpTableResult of(String tableName, CreateTmpTableResultType type) {
            if (type == CreateTmpTableResultType.TMP_TABLE_NOT_USED) {
                return NOT_USED;
            } else {
                return new CreateTmpTableResult(tableName, type);
            }
        }

        public String getTableName() {
            return tableName;
        }

    }

    /**
     * The target table's outcome in this run, combined with the temporary table result to choose
     * the step result key.
     */
    protected enum CreateTargetTableResult {
        CREATED,
        UPDATED,
        NOTHING
    }

    /**
     * Replaces the autowired MirrorDatabases instance, so later lookups by mirror DB id go through
     * the one set here.
     */
    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    /**
     * ALL_SOURCES makes execute run for every source of the job rather than a single one.
     */
    @Override
    protected ExecuteMode getExecuteMode() {
        return ExecuteMode.ALL_SOURCES;
    }
}
