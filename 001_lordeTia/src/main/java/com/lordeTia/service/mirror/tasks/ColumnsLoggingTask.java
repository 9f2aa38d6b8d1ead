/*
 * Logs column information for a sync and flags one SQL Server driver misconfiguration.
 * beforeExecute puts an empty map into the migration context. Each execute call adds the target
 * table's ColumnsFromDb to that map, and afterExecute summarizes the map, so beforeExecute must
 * run first. Parquet-format syncs instead log each mirror column's converted type and record
 * nothing in the map. For jTDS connections, a mismatch between the Use Unicode setting and the
 * sys_id column type produces a warning and can mark the current step FINISHED_WARNING.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ColumnsLoggingTask extends TargetAwareBaseMirrorTask {

    private static final String COLUMNS_CTX_KEY = "columns";
    private static final String PREFIX = "Columns: ";

    @Autowired private MirrorDatabases mirrorDatabases;

    @Value("${lordeTia.assertions.issueWarningDueToUnicodeMisconfiguration:true}")
    private boolean issueWarningDueToUnicodeMisconfiguration;

    @Override
    protected boolean beforeExecute(MirrorJobData data, MigrationTaskCtx migrationTaskCtx) {
        migrationTaskCtx.put(COLUMNS_CTX_KEY, new HashMap<>());
        return true;
    }

    @Override
    public void execute(MirrorJobData data, Migration migration, MigrationTaskCtx migrationTaskCtx) {
        try {
            // Any exception from the work below, including a failed cast or a missing value, is
            // turned into a warning with a stack trace, so this task never fails the run.
            executeInternal(data, migration, migrationTaskCtx);

        } catch (final Exception e) {
            taskLogger.logWarning("Failed to log data type mapping or mirror database columns.", getClass());
            taskLogger.logStackTrace(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void executeInternal(MirrorJobData data, Migration migration, MigrationTaskCtx migrationTaskCtx) {

        if (data.getSnowObject().getDataFormat() == DataFormat.PARQUET_FILES) {
            // Parquet syncs look up their database by the file-system mirror id. If parquet() is
            // empty, nothing is logged, but the method still returns here.
            final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(data.getSync().getMirrorFsId());
            mirrorDatabaseWrapper.parquet().ifPresent(mirrorDb -> {

                final DataTypeConverter dataTypeConverter = mirrorDb.dataTypeConverter();
                final StringBuilder sb = new StringBuilder();

                logAndAppend("Columns of parquet file:", sb);

                data.getMirrorColumns().forEach(mirrorColumn -> {
                    // Each column's snow type, length and array flag are converted with DEFAULT
                    // options, together with its original name and mapping, to show the type it
                    // gets in the parquet file.
                    final SnowDataType snowDataType = new SnowDataType(mirrorColumn.getSnowType(), mirrorColumn.getLength(), mirrorColumn.isArray());
                    final MirrorDataType mirrorDbType =
                            dataTypeConverter.convert(snowDataType, mirrorColumn.getOriginalName(), mirrorColumn.getMapping(), DataTypeConverterOptions.DEFAULT);
                    logAndAppend("  %s: %s", mirrorColumn.getName(), mirrorDbType, sb);
                });
            });
            return;
        }

        // Syncs whose priority mirror database does not use a database skip the mapping log and
        // the type check.
        if (!mirrorDatabases.findByMirrorDbId(data.getSync().getMirrorDbPriorityId()).getReplicationConfig().usesDatabase()) {
            return;
        }

        final ColumnMappings columnMappings = data.getSync().getColumnMappings();

        if (columnMappings.isEmpty()) {
            log("No custom mirror database data types were specified.");
        } else {
            log("Custom mirror database data types were specified: %s", columnMappings);
        }

        // The entry is keyed by the table name during migration, so a repeated name overwrites the
        // earlier entry. The unchecked cast relies on beforeExecute having stored a HashMap.
        final String tableName = migration.getTargetNameDuringMigration();
        ((Map<String, ColumnsFromDb>) migrationTaskCtx.get(COLUMNS_CTX_KEY)).put(tableName, data.getColumnFromDbs());

        final MirrorDatabaseWrapper mirrorDbConn = mirrorDatabases.findByMirrorDbId(data.getSync().getMirrorDbPriorityId());
        showWarningOnTypeMismatch(data, mirrorDbConn, data.getColumnFromDbs());
    }

    private void showWarningOnTypeMismatch(MirrorJobData data, MirrorDatabaseWrapper mirrorDbConn, ColumnsFromDb existingColumns) {

        // The Unicode check applies only to the jTDS SQL Server driver. Other drivers return
        // immediately.
        if (mirrorDbConn.getMirrorDbConfiguration().getDatabaseDriver() != DatabaseDriver.MSSQL_JTDS) {
            return;
        }

        final ColumnFromDb sysIdColumn = existingColumns.findByName("sys_id");

        // Skips the check if the table has no sys_id column or its type is unknown.
        if (sysIdColumn == null || sysIdColumn.getType() == null) {
            return;
        }

        // The match ignores case and looks for a substring. For example, "NVARCHAR(32)" counts as
        // nvarchar, while "varchar(32)" does not.
        final boolean isNvarchar = sysIdColumn.getType().toLowerCase(Locale.ROOT).contains("nvarchar");
        // An unset Use Unicode option counts as disabled.
        final boolean useUnicodeEnabled = mirrorDbConn.getMirrorDbConfiguration().getUseUnicode().orElse(false);

        ResultKeyId resultKeyId = null;

        // Only the two mismatched combinations produce a warning: Unicode on with varchar, or
        // Unicode off with nvarchar. Matching combinations leave resultKeyId null.
        if (useUnicodeEnabled && !isNvarchar) {
            logWarning("Use Unicode is enabled, JTDS driver is being used, SysId is of 'varchar' data type. => The combination of these settings may cause severe performance issues. Switch the driver to Microsoft on Settings -> Database page.");
            resultKeyId = ResultKeyId.WARNING_INIT_VARCHAR_WITH_USE_UNICODE_ENABLED;
        } else if (!useUnicodeEnabled && isNvarchar) {
            logWarning("Use Unicode is disabled, JTDS driver is being used, SysId is of 'nvarchar' data type. => The combination of these settings may cause severe performance issues. Switch the driver to Microsoft on Settings -> Database page.");
            resultKeyId = ResultKeyId.WARNING_INIT_NVARCHAR_WITH_USE_UNICODE_DISABLED;
        }

        // The warning is always logged. The step status changes only when the
        // issueWarningDueToUnicodeMisconfiguration property is true, which is its default.
        if (resultKeyId != null && issueWarningDueToUnicodeMisconfiguration) {

            final String warningKey = resultKeyId.getKey();
            // Sets both the final and current status to FINISHED_WARNING, stores the warning's
            // result key, and sets the job-level hasWarning flag.
            data.getPhaseManager().withCurrentStepExecution(currentStepExecution -> {
                currentStepExecution.setFinalStatus(Status.FINISHED_WARNING);
                currentStepExecution.setStatus(Status.FINISHED_WARNING);
                currentStepExecution.setResultKey(warningKey);
                data.status().setHasWarning(true);
            });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void afterExecute(MirrorJobData data, MigrationTaskCtx migrationTaskCtx) {
        final StringBuilder logData = new StringBuilder();
        final Map<String, ColumnsFromDb> valueMap = (Map<String, ColumnsFromDb>) migrationTaskCtx.get(COLUMNS_CTX_KEY);
        final Collection<ColumnsFromDb> values = valueMap.values();
        final Set<ColumnsFromDb> valuesSet = new HashSet<>(values);

        // Deduplicating through a HashSet depends on ColumnsFromDb's equals and hashCode. With one
        // table, its columns are listed. With several tables whose columns are all equal, they are
        // summarized in one line. Otherwise each table is listed separately.
        if (valuesSet.size() == 1 && values.size() == 1) {

            final Map.Entry<String, ColumnsFromDb> entry = valueMap.entrySet().iterator().next();
            logColumnOfSingleTable(entry, logData);

        } else if (valuesSet.size() == 1) {

            // Logs the shared ColumnsFromDb through its string form as a single line.
            logAndAppend("Columns of all tables from mirror database: %s", valuesSet.iterator().next(), logData);

        } else {
            logAndAppend("Columns of all tables do not match!", logData);
            for (Map.Entry<String, ColumnsFromDb> entry : valueMap.entrySet()) {
                logColumnOfSingleTable(entry, logData);
            }
        }

        // Adds the log-excerpt reference for columns to the current phase step.
        data.getPhaseManager().addLogDataToCurrentStep(DynamicValue.logFileExcerptColumns());
    }

    private void logColumnOfSingleTable(Map.Entry<String, ColumnsFromDb> entry, StringBuilder sb) {
        logAndAppend("Columns of mirror table '%s' in mirror db:", entry.getKey(), sb);
        // ColumnsFromDb is iterated directly, and each column is logged as an indented line using
        // its toString.
        for (ColumnFromDb columnFromDb : entry.getValue()) {
            logAndAppend("  %s", columnFromDb.toString(), sb);
        }
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType snowEntityDefinitionType,
                                    IsDiffSync isDiffSync,
                                    DatabaseType mirrorDbType,
                                    SyncStart syncMode,
                                    Long mirrorDbId) {

        // Runs for every definition type except BACKUP and BACKUP_ATTACHMENT, and ignores the
        // other arguments.
        return snowEntityDefinitionType != SnowEntityDefinitionType.BACKUP && snowEntityDefinitionType != SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }

    @Override
    public String getTaskPrefix() {
        return PREFIX;
    }
}
