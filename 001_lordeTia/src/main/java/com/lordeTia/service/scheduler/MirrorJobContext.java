/*
 * Turns a Quartz JobExecutionContext into a typed view of one mirror job run.
 * fromJobExecutionContext reads the merged job data map, plus the trigger's own map for the two
 * execution types, into the string-keyed data map, where some values are parsed and others copied
 * raw. It also stores the fire time and job name in fields. Getters cast or parse the entries
 * back. Absent or unparseable optional values come back as null, or as a default for startedBy.
 * Setters let callers build or change a context directly, without a Quartz context.
 */
package com.lordeTia.service.scheduler;

import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOptions;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;

import jakarta.annotation.Nullable;

import java.util.Date;

import org.apache.commons.lang3.EnumUtils;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MirrorJobContext {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Each key names both the Quartz job data entry and the entry in data. fromJobExecutionContext
     * always puts the sync id, both execution types, startedBy, dryRun, the encoded query, auto
     * schema update, delete strategy, scheduler id and safeguard token. It puts the other keys
     * only when they are present.
     */
    public static final String SYNCHRONIZATION_ID_KEY = "synchronizationId";
    public static final String INCREMENTAL_LOAD_EXECUTION_TYPE_KEY = "incrementalLoadExecutionType";
    public static final String EXECUTION_TYPE = "fullLoadExecutionType";
    public static final String STARTED_BY_KEY = "startedBy";
    public static final String SCHEDULER_PRIORITY = "schedulerPriority";

    public static final String DRY_RUN = "dryRun";
    public static final String CHECK_UPDATED = "checkUpdated";
    public static final String CLEAN_AND_SYNC_TO_TMP_TABLE = "cleanAndSyncToTmpTable";
    public static final String SYNC_FROM_OFFSET_IN_MINUTES_KEY = "syncFromOffset";
    public static final String SCHEDULER_ID_KEY = "schedulerId";
    public static final String SAFEGUARD_TOKEN = "safeguardToken";
    public static final String UPSERT_ENCODED_QUERY = "upsertEncodedQuery";
    public static final String AUTO_SCHEMA_UPDATE = "autoSchemaUpdate";
    public static final String DELETE_STRATEGY = "deleteStrategy";

    /**
     * getStartedBy returns this when no starter is stored, for example when a trigger fires
     * without a startedBy entry.
     */
    private static final String DEFAULT_STARTED_BY = "<SCHEDULER>";

    /**
     * Holds every job parameter except jobName and scheduledStartDateTime, which are kept in their
     * own fields.
     */
    private final MirrorJobContextDataMap<String, Object> data = new MirrorJobContextDataMap<>();

    private String jobName;
    private Date scheduledStartDateTime;


    /**
     * Any exception raised while converting is wrapped in a LordeTiaException, so one bad value
     * fails the whole conversion. Most keys come from the merged job data map, which holds both
     * job detail and trigger values.
     */
    public static MirrorJobContext fromJobExecutionContext(JobExecutionContext qrtzCtx) {
        try {
            MirrorJobContext mirrorJobContext = new MirrorJobContext();
            // getLong returns a primitive long, so a missing or non-Long sync id throws and fails
            // the whole conversion.
            mirrorJobContext.data.put(SYNCHRONIZATION_ID_KEY,
                    qrtzCtx.getMergedJobDataMap().getLong(SYNCHRONIZATION_ID_KEY));
            // Both execution types are read from the trigger's own job data map, not the merged
            // one, so a value set only on the job detail is not seen. A missing or unknown name
            // becomes null instead of an exception.
            mirrorJobContext.data.put(INCREMENTAL_LOAD_EXECUTION_TYPE_KEY,
                    getLoadExecutionType((String) qrtzCtx
                            .getTrigger()
                            .getJobDataMap()
                            .get(INCREMENTAL_LOAD_EXECUTION_TYPE_KEY)));
            mirrorJobContext.data.put(EXECUTION_TYPE,
                    getLoadExecutionType((String) qrtzCtx
                            .getTrigger()
                            .getJobDataMap()
                            .get(EXECUTION_TYPE)));
            mirrorJobContext.data.put(STARTED_BY_KEY, qrtzCtx.getMergedJobDataMap().get(STARTED_BY_KEY));
            // getBoolean returns a primitive, so dryRun must be present as a Boolean or the
            // conversion fails.
            mirrorJobContext.data.put(DRY_RUN, qrtzCtx.getMergedJobDataMap().getBoolean(DRY_RUN));

            // This key, the next two and schedulerId are put even when the job data has no value.
            // That is why their getters test the stored value for null rather than test for the
            // key. getString casts, so a non-String entry fails the conversion.
            mirrorJobContext.data.put(UPSERT_ENCODED_QUERY,
                    qrtzCtx.getMergedJobDataMap().getString(UPSERT_ENCODED_QUERY));

            mirrorJobContext.data.put(AUTO_SCHEMA_UPDATE,
                    qrtzCtx.getMergedJobDataMap().getString(AUTO_SCHEMA_UPDATE));

            mirrorJobContext.data.put(DELETE_STRATEGY,
                    qrtzCtx.getMergedJobDataMap().getString(DELETE_STRATEGY));

            mirrorJobContext.data.put(SCHEDULER_ID_KEY,
                    qrtzCtx.getMergedJobDataMap().get(SCHEDULER_ID_KEY));


            // The optional keys are copied only when present, so the getters' containsKey checks
            // tell "never set" apart from a stored value.
            if (qrtzCtx.getMergedJobDataMap().containsKey(CHECK_UPDATED)) {
                mirrorJobContext.data.put(CHECK_UPDATED, qrtzCtx.getMergedJobDataMap().getBoolean(CHECK_UPDATED));
            }
            if (qrtzCtx.getMergedJobDataMap().containsKey(SYNC_FROM_OFFSET_IN_MINUTES_KEY)) {
                mirrorJobContext.data.put(SYNC_FROM_OFFSET_IN_MINUTES_KEY,
                        qrtzCtx.getMergedJobDataMap().getLongValue(SYNC_FROM_OFFSET_IN_MINUTES_KEY));
            }
            if (qrtzCtx.getMergedJobDataMap().containsKey(CLEAN_AND_SYNC_TO_TMP_TABLE)) {
                // Stores the deserialized option object, not the raw string from the job data.
                mirrorJobContext.data.put(CLEAN_AND_SYNC_TO_TMP_TABLE,
                        UseTmpTablesOptions.INSTANCE.deserialize(
                                qrtzCtx.getMergedJobDataMap().getString(CLEAN_AND_SYNC_TO_TMP_TABLE)));
            }
            // Each mode's value is copied as is, keeping its type. getBooleanModeParam and
            // getLongValue read it later through the data map's converters.
            for (SyncStart.Mode mode : SyncStart.Mode.values()) {
                if (qrtzCtx.getMergedJobDataMap().containsKey(mode.getJobKey())) {
                    mirrorJobContext.data.put(
                            mode.getJobKey(),
                            qrtzCtx.getMergedJobDataMap().get(mode.getJobKey()));
                }
            }

            mirrorJobContext.setScheduledStartDateTime(qrtzCtx.getScheduledFireTime());
            mirrorJobContext.setJobName(qrtzCtx.getJobDetail().getKey().getName());
            // valueOf throws on a name it does not accept, which fails the conversion.
            // setSchedulerPriority then stores the parsed constant's name(), not the raw string.
            if (qrtzCtx.getMergedJobDataMap().get(SCHEDULER_PRIORITY) != null) {
                mirrorJobContext.setSchedulerPriority(SchedulerPriority.valueOf(
                        (String) qrtzCtx.getMergedJobDataMap().get(SCHEDULER_PRIORITY)
                ));
            }
            // The token is always stored as whatever SafeGuardToken.from returns for the string
            // entry, and safeGuardToken() casts it back.
            mirrorJobContext.data.put(SAFEGUARD_TOKEN,
                    SafeGuardToken.from(qrtzCtx.getMergedJobDataMap().getString(SAFEGUARD_TOKEN))
            );

            return mirrorJobContext;
        } catch (Exception e) {
            throw new LordeTiaException("Failed to convert JobExecutionContext to MirrorJobContext.", e);
        }
    }

    /**
     * EnumUtils.getEnum returns null for a null or unknown name rather than throwing, so callers
     * get null for a bad execution type.
     */
    private static LoadExecutionType getLoadExecutionType(String executionType) {
        return EnumUtils.getEnum(LoadExecutionType.class, executionType);
    }

    public Long getSyncId() {
        return (Long) this.data.get(MirrorJobContext.SYNCHRONIZATION_ID_KEY);
    }

    public void setSyncId(Long syncId) {
        this.data.put(MirrorJobContext.SYNCHRONIZATION_ID_KEY, syncId);
    }

    public LoadExecutionType getIncrementalLoadExecutionType() {
        return (LoadExecutionType) this.data.get(MirrorJobContext.INCREMENTAL_LOAD_EXECUTION_TYPE_KEY);
    }

    public LoadExecutionType getExecutionType() {
        return (LoadExecutionType) this.data.get(MirrorJobContext.EXECUTION_TYPE);
    }

    public void setExecutionType(String value) {
        // An unknown name stores null, overwriting any earlier execution type.
        this.data.put(MirrorJobContext.EXECUTION_TYPE, getLoadExecutionType(value));
    }

    public String getStartedBy() {
        String startedBy = (String) this.data.get(MirrorJobContext.STARTED_BY_KEY);
        return startedBy != null ? startedBy : DEFAULT_STARTED_BY;
    }

    public void setStartedBy(String startedBy) {
        this.data.put(MirrorJobContext.STARTED_BY_KEY, startedBy);
    }

    public void setModeParam(SyncStart.Mode mode,Object value) {
        this.data.put(mode.getJobKey(), value);
    }

    public boolean containsModeParam(SyncStart.Mode syncStartMode) {
        return this.data.containsKey(syncStartMode.getJobKey());
    }

    public boolean getBooleanModeParam(SyncStart.Mode syncStartMode) {
        return this.data.getBooleanValue(syncStartMode.getJobKey());
    }

    public Long getLongValue(SyncStart.Mode syncStartMode) {
        return this.data.getLongValue(syncStartMode.getJobKey());
    }

    public Date getScheduledStartDateTime() {
        return scheduledStartDateTime;
    }

    public void setScheduledStartDateTime(Date scheduledFireTime) {
        this.scheduledStartDateTime = scheduledFireTime;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setSchedulerPriority(SchedulerPriority schedulerPriority) {
        // A null priority is ignored, so an earlier stored priority stays in place rather than
        // being cleared.
        if (schedulerPriority == null) {
            return;
        }
        this.data.put(SCHEDULER_PRIORITY, schedulerPriority.name());
    }

    @Nullable
    public SchedulerPriority getSchedulerPriority() {
        Object schedulerPriorityName = data.get(SCHEDULER_PRIORITY);
        if (schedulerPriorityName == null) {
            return null;
        }
        try {
            // Parses the stored name ignoring case. A name that fails is logged as a warning and
            // yields null, so a bad priority never throws from here.
            return SchedulerPriority.valueOfCaseIgnoring(schedulerPriorityName.toString());
        } catch (Exception e) {
            logger.warn("Failed to parse a priority name: {}", schedulerPriorityName);
            return null;
        }

    }

    public boolean isDryRunEnabled() {
        return this.data.getBooleanValue(DRY_RUN);
    }

    @Nullable
    public Boolean isCheckUpdated() {
        // Returns null when checkUpdated was never set, which is distinct from an explicit false.
        if (this.data.containsKey(CHECK_UPDATED)) {
            return this.data.getBooleanValue(CHECK_UPDATED);
        }
        return null;
    }

    @Nullable
    public UseTmpTablesOption getCleanAndSyncToTmpTable() {
        if (!this.data.containsKey(CLEAN_AND_SYNC_TO_TMP_TABLE)) {
            return null;
        }
        // Each call rebuilds the option from the stored entry, via getAsString and deserialize,
        // rather than returning the stored object.
        return UseTmpTablesOptions.INSTANCE.deserialize(this.data.getAsString(CLEAN_AND_SYNC_TO_TMP_TABLE));
    }

    @Nullable
    public String getEncodedQuery() {
        // Tests the value rather than the key, because fromJobExecutionContext puts this key even
        // when the job data has no query.
        if (data.get(UPSERT_ENCODED_QUERY) == null) {
            return null;
        }
        return data.getAsString(UPSERT_ENCODED_QUERY);
    }

    @Nullable
    public AutoSchemaUpdate getAutoSchemaUpdate() {
        Object autoSchemaUpdate = data.get(AUTO_SCHEMA_UPDATE);
        if (autoSchemaUpdate == null) {
            return null;
        }
        try {
            // An unparseable value is logged as a warning and yields null rather than an
            // exception.
            return AutoSchemaUpdate.fromString(autoSchemaUpdate.toString());
        } catch (Exception e) {
            logger.warn("Failed to parse auto schema update: {}", autoSchemaUpdate);
        }
        return null;
    }

    @Nullable
    public DeleteType getDeleteStrategyType() {
        Object deleteType = data.get(DELETE_STRATEGY);
        if (deleteType == null) {
            return null;
        }
        try {
            // Uses DeleteType.valueOf, which matches the exact constant name. A failure is logged
            // and gives null.
            return DeleteType.valueOf(deleteType.toString());
        } catch (Exception e) {
            logger.warn("Failed to parse delete type: {}", deleteType);
        }
        return null;
    }

    @Nullable
    public Integer getSyncFromOffsetInMinutes() {
        if (!this.data.containsKey(SYNC_FROM_OFFSET_IN_MINUTES_KEY)) {
            return null;
        }
        // The offset is stored as the long from getLongValue and read back through
        // getIntegerValue.
        return this.data.getIntegerValue(SYNC_FROM_OFFSET_IN_MINUTES_KEY);
    }

    public Long getSchedulerId() {
        // A direct cast, so the entry must be a Long or null. Any other type copied from the job
        // data throws ClassCastException here.
        return (Long) this.data.get(SCHEDULER_ID_KEY);
    }

    public void setSchedulerId(Long schedulerId) {
        this.data.put(SCHEDULER_ID_KEY,schedulerId);
    }

    public SafeGuardToken safeGuardToken() {
        return (SafeGuardToken)this.data.get(SAFEGUARD_TOKEN);
    }
}
