/*
 * Records one job's effective synchronization settings, together with environment and performance
 * figures, as formatted lines. execute runs gatherAndLog inside a catch-all, so a gathering
 * failure only produces a warning and a stack trace, and then attaches the settings excerpt to the
 * current phase step in every case. gatherAndLog reads the job data and the synchronization entity
 * with its details. It sets per-sync values beside global properties, or beside what the job
 * actually runs with, and passes each line to logAndAppend with one shared StringBuilder. Helpers
 * format booleans and enum names and report per-database performance and converter settings.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowIndexEntityList;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.logs.SystemInfo;
import com.lordeTia.service.logs.SystemInfoProvider;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobOptions;
import com.lordeTia.service.mirror.replication.impl.records_by_records.attachment.AttachmentDownloadStrategy;
import com.lordeTia.service.mirror.tasks.initializing.RecordsDeleteInitializer;
import com.lordeTia.service.mirror.tasks.initializing.TruncationInitializer;
import com.lordeTia.service.mirror.tasks.initializing.WarnOnMissingColumnsInitializer;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.ws.impl.common.UnmarshallingLogger;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LoggingTask extends BaseMirrorTask {

    public final static String PREFIX = "Settings: ";

    @Autowired
    private SystemInfoProvider systemInfoProvider;
    /**
     * Injected from a property and printed only when mirror database info is included, i.e. for
     * non-backup syncs.
     */
    @Value("${lordeTia.mirrorTable.timeZone}")
    private String mirrorDataTimezone;
    /**
     * Printed as Yes/No next to the time zone line, under the same non-backup condition.
     */
    @Value("${lordeTia.mirrorTable.storeDateTimeWithLocalTimezone}")
    private boolean storeDateTimeWithLocalTimezone;
    @Autowired
    private IndexReplicationFeature indexReplicationFeature;
    @Autowired
    private RecordsDeleteInitializer recordsDeleteInitializer;
    @Autowired
    private TruncationInitializer truncationInitializer;
    @Autowired
    private WarnOnMissingColumnsInitializer warnOnMissingColumnsInitializer;
    @Autowired
    private PropertiesAccessor propertiesAccessor;
    @Autowired
    private UnmarshallingLogger unmarshallingLogger;
    @Autowired
    private MirrorDatabases mirrorDatabases;
    @Autowired
    private AttachmentDownloadStrategy attachmentDownloadStrategy;

    @Override
    public void execute(MirrorJobData jobData) {

        // Catching every Exception keeps a failure while reading settings from failing the job;
        // the phase step below is still updated.
        try {
            gatherAndLog(jobData);
        } catch (Exception e) {
            taskLogger.logWarning("Failed to log LordeTia environment information.", getClass());
            taskLogger.logStackTrace(e);
        }

        // Runs whether or not gathering succeeded, so the current step always gets the settings
        // excerpt link.
        jobData.getPhaseManager().addLogDataToCurrentStep(DynamicValue.logFileExcerptSettings());
    }

    private void gatherAndLog(MirrorJobData jobData) {
        StringBuilder result = new StringBuilder();
        String executedWithPriorityMessage = "";
        // Enum values are compared by identity. The suffix appears only when the executed priority
        // differs from the configured one, giving "Scheduler priority: <configured> (executed with
        // <executed>)".
        if (jobData.getMirrorJobSync().getExecutedSchedulerPriority() != jobData.getMirrorJobSync().getSchedulerPriority()) {
            executedWithPriorityMessage = String.format(" (executed with %s)", humanReadableEnum(jobData.getMirrorJobSync().getExecutedSchedulerPriority()));
        }
        logAndAppend("Scheduler priority: %s%s", (humanReadableEnum(jobData.getMirrorJobSync().getSchedulerPriority())), executedWithPriorityMessage, result);

        // The entity is reloaded with its details by entity id. Later lines read from both this
        // entity and jobData.getSync(): the latter supplies the backup flags and the mirror
        // database id used for system info.
        SynchronizationEntity sync = synchronizationService.findSynchronizationWithDetails(jobData.getSync().getEntityId());

        logEncodedQuery(jobData, result);
        logAndAppend("Include Inherited Columns: %s", getEnabledDisabled(sync.isIncludeInheritedColumns()), result);
        logAndAppend("Data format: %s", sync.getSnowObject().getDataFormat(), result);

        // The job's auto schema update is compared with the sync's own value. When they differ,
        // the line shows the sync's value plus the value from the job's auto schema update config
        // as the executed one.
        if (jobData.getMirrorJobSync().getAutoSchemaUpdate() != jobData.getSync().getAutoSchemaUpdate()) {
            logAndAppend("Auto Schema Update: %s (executed with %s)", humanReadableEnum(jobData.getSync().getAutoSchemaUpdate()), humanReadableEnum(jobData.getMirrorJobSync().getAutoSchemaUpdateConfig().getAutoSchemaUpdate()),
                    result);
        } else {
            logAndAppend("Auto Schema Update: %s", humanReadableEnum(jobData.getMirrorJobSync().getAutoSchemaUpdateConfig().getAutoSchemaUpdate()), result);
        }

        logAndAppend("Reference Fields: %s", sync.getReferenceFieldType().toString().toLowerCase(), result);
        logAndAppend("Rotation: " + sync.getRotation().name().toLowerCase(), result);
        logAndAppend("Incremental Column: " + sync.getIncrementalColumn(), result);
        logAndAppend("Check Records Matching Query: " + getYesNo(sync.isCheckRecordsMatchingQuery()), result);
        // The global side is the raw property string and is not run through humanReadableEnum, so
        // it keeps the property's stored spelling.
        logAndAppend("Check diff updates: sync=%s, global=%s", humanReadableEnum(sync.getDiffCheckUpdates()),
                propertiesAccessor.getProperty("lordeTia.replication.diffSync.checkUpdates"), result);
        logAndAppend("Database check updates: sync=%s, global=%s", humanReadableEnum(sync.getDbCheckUpdates()),
                propertiesAccessor.getProperty("lordeTia.replication.databaseCheckUpdates"), result);
        MirrorJobOptions jobDataOptions = jobData.getOptions();
        // Unlike the lines above, the global temp-table property is deserialized into its option
        // value first, so both sides are formatted the same way.
        logAndAppend("%s: sync=%s, global=%s", UseTmpTablesOptions.INSTANCE.getName(), humanReadableEnum(sync.getCleanAndSyncToTmpTable()),
                humanReadableEnum(UseTmpTablesOptions.INSTANCE.deserialize(propertiesAccessor.getProperty(UseTmpTablesOptions.INSTANCE.getGlobalProperty()))), result);
        logAndAppend("Read replica: %s", jobDataOptions.getReadReplica(), result);

        if (sync.getIncrementalLoadScheduler() != null) {
            logAndAppend(sync.getIncrementalLoadScheduler().getTypeAndTimingAsString(), result);
        } else {
            logAndAppend("No Incremental Load Scheduler defined.", result);
        }
        // A null list and an empty list both produce the single "No Additional Scheduler defined."
        // line; otherwise each scheduler's toString gets its own line.
        if (sync.getAdditionalSchedulers() != null && !sync.getAdditionalSchedulers().isEmpty()) {
            sync.getAdditionalSchedulers().forEach(it -> logAndAppend(it.toString(), result));
        } else {
            logAndAppend("No Additional Scheduler defined.", result);
        }

        if (sync.isAnyAttachmentType()) {
            // orElse("") prints an empty value when no attachment record directory is configured.
            logAndAppend("Directory Column Name: %s", sync.getOptions().getAttachmentRecordDir().orElse(""), result);
        }

        List<SnowColumnEntity> columnList = sync.getSnowObject().getAllColumns();
        // Column names are joined by hand with ", ": columns a, b, c yield "Columns to synchronize
        // (3): [a, b, c]". Index information is reported only inside this non-empty branch.
        if (!columnList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < columnList.size(); i++) {
                SnowColumnEntity col = columnList.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(col.getName());
            }
            logAndAppend("Columns to synchronize (" + columnList.size() + "): [" + sb + "]", result);
            if (jobDataOptions.getIndexReplication()) {
                TableMetaDataList tablesMetaData = sync.getSnowObject().getTablesMetaData();
                // Only indexes drawn from the columns being synchronized are counted, and each is
                // rendered as its column names.
                SnowIndexEntityList indexesToSync = tablesMetaData.getAllIndexesFromColumnsToSync();
                String indexesToSyncNames = StringUtilsExtension.join(indexesToSync.toDtoList().toStringsOnlyColumns(), ", ");
                logAndAppend("Indexes to synchronize (%,d): %s", indexesToSync.size(), indexesToSyncNames, result);
            } else {
                // The message distinguishes two cases: the feature is supported but this job's
                // index replication option is off ("disabled"), or the feature is not supported at
                // all.
                logAndAppend("No indexes (the feature is %s).", indexReplicationFeature.isSupported() ? "disabled" : "not supported", result);
            }
        } else {
            logAndAppend("No columns to synchronize.", result);
        }
        // Each of these three lines sets the sync-level setting beside the system-wide one, both
        // read through the respective initializer.
        logAndAppend("Records delete: sync=%s, global=%s", recordsDeleteInitializer.getSyncValue(sync), recordsDeleteInitializer.getSystemValue(), result);
        logAndAppend("Data Truncation: sync=%s, global=%s", humanReadableEnum(truncationInitializer.getSyncSettings(sync)), humanReadableEnum(truncationInitializer.getSystemSettings()), result);
        logAndAppend("Warn on missing columns: sync=%s, global=%s", humanReadableEnum(warnOnMissingColumnsInitializer.getSyncSettings(sync)), humanReadableEnum(warnOnMissingColumnsInitializer.getSystemSettings()), result);
        if (sync.isAnyAttachmentType()) {
            // Only the two attachment API strategies yield Yes, with a note on single or batched
            // requests; any other strategy yields No.
            String usesAttachmentApi = switch(attachmentDownloadStrategy.getStrategy(sync)) {
                case ATTACHMENT_API -> getYesNo(true) + " (single attachment per request)";
                case ATTACHMENT_API_BATCHED -> getYesNo(true) + " (batched)";
                default -> getYesNo(false);
            };

            logAndAppend("Uses Attachment API: %s", usesAttachmentApi, result);
        }

        // Both backup checks must be false. If either is true, the mirror database id is not
        // passed to gather and the time zone line below is skipped.
        final boolean includeMirrorDbInfo = !jobData.getSync().isBackupType() && !jobData.getSync().isBackupOrBackupAttachmentType();
        // JVM details are excluded on both gather paths.
        boolean includeJvm = false;
        SystemInfo systemInfo = includeMirrorDbInfo ?
                systemInfoProvider.gather(jobData.getSync().getMirrorDbId(), includeJvm)
                : systemInfoProvider.gather(false, includeJvm);

        // Each entry of the gathered system info becomes its own line, in the order the provider
        // returns them.
        for (String info : systemInfo.getInfo()) {
            logAndAppend(info, result);
        }

        if (includeMirrorDbInfo) {
            logAndAppend("Using " + mirrorDataTimezone + " time zone to store data to mirror database. "
                    + "Using data types with time zone: " + getYesNo(storeDateTimeWithLocalTimezone) + ".", result);
        }

        // The mirror database id and the mirror file system id are streamed with nulls removed.
        // The block therefore runs zero, one or two times, and each id, including the file system
        // id, is resolved through findByMirrorDbId.
        Stream.of(sync.getMirrorDbId(), sync.getMirrorFsId()).filter(Objects::nonNull).forEach(mirrorDbId -> {
            logPerformanceSettings(mirrorDbId, result);

            // Per-sync batch sizes are shown only when the job carries its own performance
            // settings. They are repeated for each id processed.
            if (jobData.getPerformance() != null) {
                logAndAppend("Key batch size (this sync): %,d, Record batch size (this sync): %,d", jobData.getPerformance().keyBatchSize(), jobData.getPerformance().recordBatchSize(), result);
            }

            MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
            MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();

            boolean useSerializableAccessDelete = mirrorDbConfiguration.useSerializableAccessDelete();
            // Only the enabled case is logged, so this line only ever reads "Yes"; its absence
            // means the option is off.
            if (useSerializableAccessDelete) {
                logAndAppend("Use serializable access on delete operations: %s", getYesNo(useSerializableAccessDelete), result);
            }

            // Converter details go straight to taskLogger and are not added to the result builder.
            logConverters(mirrorDbId);
        });

        logAndAppend("Count records: %s", getEnabledDisabled(jobDataOptions.getCountRecords()), result);
    }

    /**
     * Two independent gates: converter names are listed only when unmarshalling logging is
     * enabled, and the data type converter dump is written only when type-conversion debugging is
     * on. Either, both or neither may appear.
     */
    private void logConverters(Long mirrorDbId) {
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);

        if (unmarshallingLogger.enabled()) {
            taskLogger.log("Converters:", getClass());
            mirrorDatabaseWrapper.getDataConverter().getConverters().forEach(it -> taskLogger.log(it, getClass()));
        }

        if (taskLogger.isDebugTypeConversionEnabled()) {
            taskLogger.log("Data type converters:", getClass());
            taskLogger.log(mirrorDatabaseWrapper.getDataTypeConverter().toString(), getClass());
        }
    }

    private void logEncodedQuery(MirrorJobData jobData, StringBuilder result) {
        // A null upsert or delete query is treated as "", so the equality check below can compare
        // them safely.
        String rawUpsertQuery = jobData.getEncodedQuery().getUserQuery() != null ? jobData.getEncodedQuery().getUserQuery().getRawQuery() : "";
        String rawDeleteQuery = jobData.getEncodedQuery().getDeleteQuery() != null ? jobData.getEncodedQuery().getDeleteQuery().getRawQuery() : "";
        boolean queriesEqual = Objects.equals(rawUpsertQuery, rawDeleteQuery);

        // If the queries differ, both are printed, one possibly empty; if they are equal and
        // non-empty, one line is printed; if both are missing or empty, "No encoded query set." is
        // printed. For example, upsert "active=true" with no delete query prints the upsert line
        // and an empty delete line.
        if (!queriesEqual) {
            logAndAppend("Encoded query (upsert): %s", rawUpsertQuery, result);
            logAndAppend("Encoded query (delete): %s", rawDeleteQuery, result);
        } else if (!"".equals(rawUpsertQuery)) {
            logAndAppend("Encoded query: %s", rawUpsertQuery, result);
        } else {
            logAndAppend("No encoded query set.", result);
        }
    }

    private void logPerformanceSettings(Long mirrorDbId, StringBuilder result) {
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
        MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();
        BatchSizes batchSizes = mirrorDbConfiguration.batchSizes();

        // HTTP, worker and Quartz limits and the key/record batch sizes come from global
        // properties, while the DB batch sizes and pool size below come from this mirror
        // database's configuration.
        Integer maxNodeCount = propertiesAccessor.getProperty("serviceNow.httpMessageSender.maxNodeCount", Integer.class);
        Integer maxSessionPerNode = propertiesAccessor.getProperty("serviceNow.httpMessageSender.maxSessionsPerNode", Integer.class);
        Integer threadPoolSize = propertiesAccessor.getProperty("serviceNow.asyncWorker.threadPool.size", Integer.class);
        Integer threadCount = propertiesAccessor.getProperty("lordeTia.quartz.threadCount", Integer.class);
        Integer httpMaxConnections = propertiesAccessor.getProperty("serviceNow.httpMessageSender.max.connections", Integer.class);
        Integer keyBatchSize = propertiesAccessor.getProperty("serviceNow.number.of.keys", Integer.class);
        Integer batchSize = propertiesAccessor.getProperty("serviceNow.number.of.records", Integer.class);
        Integer dbBatchSize = batchSizes.getBatchSize();
        Integer dbReadBatchSize = batchSizes.getDbReadBatchSize();
        Integer dbMaxPoolSize = mirrorDbConfiguration.maxPoolSize();

        // %,d prints with grouping separators, e.g. 1500 as "1,500" in an English locale.
        logAndAppend("Max. node count: %,d, Max. sessions per node: %,d, Thread Pool Size: %,d, Quartz threads: %,d", maxNodeCount, maxSessionPerNode, threadPoolSize, threadCount, result);
        logAndAppend("Max. connections: %,d, DB Max. pool size: %,d", httpMaxConnections, dbMaxPoolSize, result);
        logAndAppend("Keys batch: %,d, Records batch: %,d, DB upsert batch: %,d, DB read batch: %,d", keyBatchSize, batchSize, dbBatchSize, dbReadBatchSize, result);
    }

    private String getYesNo(boolean value) {
        if (value) {
            return "Yes";
        } else {
            return "No";
        }
    }

    private String getEnabledDisabled(boolean value) {
        if (value) {
            return "Enabled";
        } else {
            return "Disabled";
        }
    }

    /**
     * A null enum is shown as "-". Otherwise underscores become spaces and the name is lowercased
     * before capitalize: FOO_BAR becomes "foo bar" first.
     */
    private String humanReadableEnum(Enum<?> someEnum) {
        if (someEnum == null) {
            return "-";
        }
        return StringUtilsExtension.capitalize(someEnum.name().replaceAll("_", " ").toLowerCase());
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // No condition applies: the settings summary runs for every entity type, sync kind and
        // database.
        return true;
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

}
