/*
 * Builds Quartz JobDataMaps for three kinds of runs: incremental, clean-and-sync and differential.
 * Each public builder first puts its own keys and then calls populateCommonFields, which adds
 * startedBy and whichever shared scheduler options are non-null. Most values are stored as strings
 * (enum names, Boolean or Integer toString). The exceptions are the sync-from time, stored as
 * epoch milliseconds, the CLEAN_AND_SYNC marker, stored as boolean true, and schedulerId, stored
 * as a possibly null Long. Unset options are left out entirely, so a reader must treat a missing
 * key as "not configured".
 */
package com.lordeTia.service.scheduler;

import com.lordeTia.domain.CommonEntity;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.guard.SafeGuardTokenHolder;

import java.util.Optional;

import org.quartz.JobDataMap;
import org.springframework.stereotype.Component;

@Component
public class JobDataMapPreparator {

    /**
     * Prepare JobDataMap for incremental sync
     */
    public JobDataMap getJobDataMapForIncrementalSync(SynchronizationEntity sync, String startedBy, SchedulerService.IncrementalSchedulerConfig schedulerConfig) {
        // Delegates with a null schedulerId, so the resulting map still has a "schedulerId" key
        // whose value is null.
        return getJobDataMapForIncrementalSync(sync, startedBy, schedulerConfig, null);
    }

    public JobDataMap getJobDataMapForIncrementalSync(SynchronizationEntity sync, String startedBy, SchedulerService.IncrementalSchedulerConfig schedulerConfig, Long schedulerId) {
            JobDataMap jobDataMap = new JobDataMap();
        // The incremental execution type is recorded only when the sync has an incremental
        // scheduler; otherwise the key is absent.
        if (sync.getIncrementalLoadScheduler() != null) {
            LoadExecutionType executionType = sync.getIncrementalLoadScheduler().getExecutionType();
            jobDataMap.put("incrementalLoadExecutionType", executionType.name());
        }
        // Only the SELECTED_DATE_TIME mode stores a start point. The date becomes epoch
        // milliseconds under the SYNC_FROM mode's job key, so getSyncFromDateTime must be non-null
        // in that mode.
        if(schedulerConfig.getSyncFromType() == SchedulerService.IncrementalSchedulerConfig.SyncFromType.SELECTED_DATE_TIME){
            jobDataMap.put(SyncStart.Mode.SYNC_FROM.getJobKey(), schedulerConfig.getSyncFromDateTime().getTime());
        }
        if(schedulerConfig.isCheckUpdated() != null) {
            jobDataMap.put("checkUpdated", schedulerConfig.isCheckUpdated().toString());
        }
        jobDataMap.put("schedulerId", schedulerId);
        populateCommonFields(schedulerConfig, startedBy, jobDataMap);
        return jobDataMap;
    }

    public JobDataMap getJobDataMapForCleanAndSync(Optional<SchedulerEntity> schedulerEntity, String startedBy, SchedulerService.FullLoadSchedulerConfig schedulerConfig) {
        LoadExecutionType executionType = schedulerConfig.getExecutionType();
        Integer syncFromOffset = schedulerConfig.getSyncFromOffset();
        // Values from the config take precedence; the stored scheduler fills only those the config
        // left null. The orElse defaults apply when the entity is present but its getter returns
        // null, e.g. a null config type plus an entity with a null type gives
        // CLEAN_AND_SYNCHRONIZE. With no entity, both values stay null and their keys are omitted.
        if(executionType == null && schedulerEntity.isPresent()) {
            executionType = schedulerEntity.map(SchedulerEntity::getExecutionType).orElse(LoadExecutionType.CLEAN_AND_SYNCHRONIZE);
        }
        if(syncFromOffset == null && schedulerEntity.isPresent()) {
            syncFromOffset = schedulerEntity.map(SchedulerEntity::getSyncFromOffset).orElse(0);
        }
        // Null when no scheduler entity is given, in which case the map stores a null schedulerId.
        Long schedulerId = schedulerEntity.map(CommonEntity::getEntityId).orElse(null);
        return getJobDataMapForCleanAndSync(executionType, syncFromOffset, startedBy, schedulerConfig, schedulerId);
    }


    private JobDataMap getJobDataMapForCleanAndSync(LoadExecutionType executionType, Integer syncFromOffset, String startedBy, SchedulerService.SchedulerConfig schedulerConfig, Long schedulerId) {
        JobDataMap jobDataMap = new JobDataMap();
        // MirrorJob reads this marker through getBooleanModeParam(CLEAN_AND_SYNC) to decide
        // whether to run its cleaning phase. Maps from the other builders never carry it.
        jobDataMap.put(SyncStart.Mode.CLEAN_AND_SYNC.getJobKey(), true);

        if (executionType != null) {
            jobDataMap.put("fullLoadExecutionType", executionType.name());
        }

        if (syncFromOffset != null) {
            jobDataMap.put("syncFromOffset", syncFromOffset.toString());
        }
        jobDataMap.put("schedulerId", schedulerId);
        // Only clean-and-sync maps carry a safeguard token. It is read from SafeGuardTokenHolder
        // on the thread that builds the map, at build time.
        jobDataMap.put("safeguardToken", SafeGuardTokenHolder.getAsString());
        populateCommonFields(schedulerConfig, startedBy, jobDataMap);
        return jobDataMap;
    }

    public JobDataMap getJobDataMapForDiffSync(String startedBy, SchedulerService.DiffSyncSchedulerConfig schedulerConfig) {
        JobDataMap jobDataMap = new JobDataMap();
        // A differential run reuses the fullLoadExecutionType key, fixed to
        // DIFFERENTIAL_SYNCHRONIZATION. It has no CLEAN_AND_SYNC marker and no schedulerId key.
        jobDataMap.put("fullLoadExecutionType", LoadExecutionType.DIFFERENTIAL_SYNCHRONIZATION.name());
        populateCommonFields(schedulerConfig, startedBy, jobDataMap);
        // dryRun is written only when it is true; both false and null leave the key out.
        if (schedulerConfig.isDryRun() != null && schedulerConfig.isDryRun()) {
            jobDataMap.put("dryRun", Boolean.TRUE.toString());
        }
        if(schedulerConfig.isCheckUpdated() != null) {
            jobDataMap.put("checkUpdated", schedulerConfig.isCheckUpdated().toString());
        }
        return jobDataMap;
    }

    /**
     * The encoded query is stored under "upsertEncodedQuery". Each enum option is stored by name()
     * and each null option is skipped.
     */
    private void populateCommonFields(SchedulerService.SchedulerConfig schedulerConfig, String startedBy, JobDataMap jobDataMap) {
        jobDataMap.put("startedBy", startedBy);
        if (schedulerConfig.getSchedulerPriority() != null) {
            jobDataMap.put("schedulerPriority", schedulerConfig.getSchedulerPriority().name());
        }
        if (schedulerConfig.getEncodedQuery() != null) {
            jobDataMap.put("upsertEncodedQuery", schedulerConfig.getEncodedQuery());
        }
        if (schedulerConfig.getAutoSchemaUpdate() != null) {
            jobDataMap.put("autoSchemaUpdate", schedulerConfig.getAutoSchemaUpdate().name());
        }
        if (schedulerConfig.getDeleteType() != null) {
            jobDataMap.put("deleteStrategy", schedulerConfig.getDeleteType().name());
        }
        if (schedulerConfig.getCleanAndSyncToTmpTable() != null) {
            jobDataMap.put("cleanAndSyncToTmpTable", schedulerConfig.getCleanAndSyncToTmpTable().toString());
        }
    }

}
