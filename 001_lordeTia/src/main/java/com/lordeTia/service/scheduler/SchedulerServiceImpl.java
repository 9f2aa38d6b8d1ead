/*
 * Keeps Quartz jobs and triggers in step with synchronization entities, and starts ad-hoc runs of
 * them. Each synchronization owns one durable Quartz job keyed by its id, and that job carries one
 * incremental trigger plus one trigger per additional scheduler; manual runs fire the same job
 * with a run-specific JobDataMap and a computed priority. Scheduling always ensures the job exists
 * through addJobIfNeeded before adding triggers or firing it. Form-driven configuration first
 * shifts the form to the server timezone, then updates and persists the scheduler entities, and
 * finally rebuilds the job. Read-only helpers inspect the live triggers to report running or
 * waiting state and to preview upcoming fire times.
 */
package com.lordeTia.service.scheduler;

import com.google.common.collect.ImmutableList;
import com.lordeTia.dao.SchedulerDao;
import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dozer.SchedulerMapper;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.scheduler.configure.SchedulerEntityConfigurator;
import com.lordeTia.service.scheduler.configure.TimezoneConfigurator;
import com.lordeTia.service.scheduler.triggerFactory.TriggerFactory;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.TimezoneUtils;
import com.lordeTia.util.collections.ListUtils;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Service("schedulerService")
public class SchedulerServiceImpl implements SchedulerService {

    private static final Logger logger = LoggerFactory.getLogger(SchedulerServiceImpl.class);

    /**
     * Placeholders are filled in order with the sync id, the job key name and the message, so
     * every log line of a sync can be found by either key.
     */
    private static final String LOG_TEXT = "[SyncId={}], [JobKeyName={}], {}";

    /**
     * Prefix of every synchronization job name; sync 42 owns the job "SyncId_42", and trigger
     * names are built on top of that job name.
     */
    public static final String JOB_KEY_PREFIX = "SyncId_";

    /**
     * Config used for scheduled incremental triggers and for manual incremental runs that pass no
     * config of their own.
     */
    private static final IncrementalSchedulerConfig DEFAULT_SCHEDULER_CONFIG = new IncrementalSchedulerConfig(
            false, null, null, IncrementalSchedulerConfig.SyncFromType.LAST_SUCCESSFUL,
            null, null, null, null, null);

    /**
     * Fixed full-load defaults: the plain one feeds scheduled additional triggers, and the other
     * two only differ in the execution type they carry.
     */
    private static final FullLoadSchedulerConfig DEFAULT_FULL_SCHEDULER_CONFIG = getFullLoadSchedulerConfigDefault();
    private static final FullLoadSchedulerConfig DEFAULT_DV_SCHEDULER_CONFIG = getFullLoadSchedulerConfigDefault(LoadExecutionType.DISPLAY_VALUES);
    private static final FullLoadSchedulerConfig DEFAULT_CONSISTENCY_CHECK_SCHEDULER_CONFIG = getFullLoadSchedulerConfigDefault(LoadExecutionType.CONSISTENCY_CHECK);

    /**
     * Config used when a differential run is started without an explicit config.
     */
    private static final DiffSyncSchedulerConfig DEFAULT_DIFF_SYNC_SCHEDULER_CONFIG = new DiffSyncSchedulerConfig(
            false, null, null, null, null, false, null,
            null);

    private static FullLoadSchedulerConfig getFullLoadSchedulerConfigDefault() {
        return getFullLoadSchedulerConfigDefault(null);
    }

    /**
     * Builds a full-load config whose only non-default value is the given execution type; a null
     * type is passed through as is.
     */
    private static FullLoadSchedulerConfig getFullLoadSchedulerConfigDefault(LoadExecutionType loadExecutionType) {
        return new FullLoadSchedulerConfig(
                false, null, null, null, null, null, loadExecutionType, null);
    }

    /**
     * Qualified by name so this service works on the synchronization scheduler rather than any
     * other Quartz scheduler bean.
     */
    @Autowired
    @Qualifier("SynchronizationScheduler")
    private EnhancedQuartzScheduler scheduler;

    @Autowired
    private Strategy strategy;

    @Autowired
    private SynchronizationService synchronizationService;

    @Autowired
    private SchedulerEntityConfigurator schedulerEntityConfigurator;

    @Autowired
    private TimezoneConfigurator timezoneConfigurator;

    @Autowired
    private JobDataMapPreparator jobDataMapPreparator;

    @Autowired
    private SchedulerDao schedulerDao;

    @Autowired
    private SynchronizationDao synchronizationDao;

    @Autowired
    private SchedulerMapper schedulerMapper;

    @Override
    @Transactional
    public void scheduleSynchronization(SynchronizationEntity sync) {
        Assert.notNull(sync, "Synchronization can't be null");
        try {
            log("Scheduling the synchronization.", sync);

            // Deleting the job up front also drops every trigger attached to it, which is why the
            // later steps can create triggers without checking for old ones.
            forceDeleteJobAndTriggers(sync);

            if (!sync.isEnabled()) {
                log("Not scheduling the synchronization because it is disabled.", sync);
                return;
            }

            addJobIfNeeded(sync);

            scheduleIncrementalSynchronization(sync);
            scheduleFullSynchronizationInternal(sync);
        } catch (Exception e) {
            throw new SchedulerServiceException("Could not schedule synchronization '" + sync.getName() + "'", e);
        }
    }

    @Override
    @Transactional
    public void scheduleFullSynchronization(SynchronizationEntity sync) {
        Assert.notNull(sync, "Synchronization can't be null");

        log("Scheduling additional synchronization.", sync);

        if (!sync.isEnabled()) {
            log("Not scheduling the synchronization because it is disabled.", sync);
            return;
        }

        addJobIfNeeded(sync);
        scheduleFullSynchronizationInternal(sync);
    }

    /**
     * Creates one trigger per additional scheduler of the sync. A manual scheduler removes its
     * trigger, an existing trigger that already has "schedulerId" in its data is kept as is, and
     * one without it is unscheduled and rebuilt so its data gets filled in. An empty or null
     * scheduler list schedules nothing.
     */
    private void scheduleFullSynchronizationInternal(SynchronizationEntity sync) {
        try {
            log("Scheduling additional synchronization", sync);
            if (CollectionUtils.isEmpty(sync.getAdditionalSchedulers())) {
                log("Additional Synchronization not scheduled, it is not defined.", sync);
                return;
            }
            String jobName = getJobKeyName(sync);

            // Computed once from the full-load default config, so all additional triggers of this
            // sync share one priority.
            int quartzPriority = getQuartzPriority(sync, DEFAULT_FULL_SCHEDULER_CONFIG);

            sync.getAdditionalSchedulers().forEach(additionalScheduler -> {
                // For job "SyncId_42" and scheduler entity 7 this gives
                // "SyncId_42_SchedulerId_7_AdditionalSchedulerLoad", so each scheduler entity maps
                // to exactly one trigger key.
                String triggerName = getTriggerName(jobName, additionalScheduler);
                TriggerKey triggerKey = new TriggerKey(triggerName);
                if (SchedulerDefinitionType.MANUALLY.equals(additionalScheduler.getSchedulerDefinitionType())) {
                    log("Additional Synchronization not scheduled, it has manual scheduler.", sync);
                    scheduler.unscheduleJob(triggerKey);
                    return;
                }
                if (scheduler.checkExists(triggerKey)) {
                    Trigger trigger = scheduler.getTrigger(triggerKey);
                    if (trigger.getJobDataMap().get("schedulerId") != null) {
                        return;
                    } else {
                        log("Additional Synchronization exists but does not have scheduler id filled in. Rescheduling.", sync);
                        scheduler.unscheduleJob(triggerKey);
                    }
                }

                Trigger trigger = createTriggerFor(additionalScheduler, sync, jobName, triggerName, quartzPriority);
                // Additional schedulers whose execution type belongs to the incremental types get
                // incremental job data bound to their own entity id; every other type gets
                // clean-and-sync data built from the scheduler entity itself.
                JobDataMap jobDataMap = LoadExecutionType.getIncrementalExecutionTypes().contains(additionalScheduler.getExecutionType()) ?
                        jobDataMapPreparator.getJobDataMapForIncrementalSync(sync, null, DEFAULT_SCHEDULER_CONFIG, additionalScheduler.getEntityId()) :
                        jobDataMapPreparator.getJobDataMapForCleanAndSync(Optional.of(additionalScheduler), null, DEFAULT_FULL_SCHEDULER_CONFIG);
                // The run parameters are copied into the trigger's own data map, so each trigger
                // fires the shared job with its own settings.
                trigger.getJobDataMap().putAll(jobDataMap);
                scheduler.scheduleJob(trigger);
                log("Additional scheduler scheduled", sync);
            });
        } catch (Exception e) {
            throw new SchedulerServiceException("Could not schedule synchronization '" + sync.getName() + "'", e);
        }
    }

    /**
     * Adds the single incremental trigger named "<jobName>_IncrementalLoad". A sync with a manual
     * incremental scheduler gets no such trigger. Exceptions are not caught here, so they surface
     * through scheduleSynchronization's wrapper.
     */
    private void scheduleIncrementalSynchronization(SynchronizationEntity sync) {
        log("Scheduling incremental synchronization", sync);
        if (sync.hasManualIncrementalScheduler()) {
            log("Synchronization not scheduled, it has manual scheduler.", sync);
            return;
        }
        String jobName = getJobKeyName(sync);
        String triggerName = jobName + "_IncrementalLoad";

        int quartzPriority = getQuartzPriority(sync, DEFAULT_SCHEDULER_CONFIG);

        Trigger trigger = createTriggerFor(sync.getIncrementalLoadScheduler(), sync, jobName, triggerName, quartzPriority);
        trigger.getJobDataMap().putAll(jobDataMapPreparator.getJobDataMapForIncrementalSync(sync, null, DEFAULT_SCHEDULER_CONFIG, sync.getIncrementalLoadScheduler().getEntityId()));
        scheduler.scheduleJob(trigger);
        log("Incremental scheduler scheduled", sync);
    }

    @Override
    @Transactional
    public void runIncrementalSynchronization(SynchronizationEntity sync, String startedBy) {
        runIncrementalSynchronization(sync, startedBy, DEFAULT_SCHEDULER_CONFIG);
    }

    @Override
    @Transactional
    public void runIncrementalSynchronization(SynchronizationEntity sync,
                                              String startedBy,
                                              IncrementalSchedulerConfig schedulerConfig) {
        Assert.notNull(sync, "Synchronization can't be null");

        log("Manually starting synchronization", sync);

        JobDataMap jobDataMap = jobDataMapPreparator.getJobDataMapForIncrementalSync(sync, startedBy, schedulerConfig);

        addJobIfNeeded(sync);

        Integer quartzPriority = getQuartzPriority(sync, schedulerConfig);

        scheduler.triggerJob(getJobKey(sync), jobDataMap, "runSync", quartzPriority);

        log("Scheduled synchronization started manually", sync);
    }

    /**
     * Creates the sync's durable job only when Quartz has no job under its key. The replace flag
     * passed to addJob only matters if another caller adds the same key between the check and the
     * add. Failures are wrapped in a SchedulerServiceException.
     */
    private void addJobIfNeeded(SynchronizationEntity sync) {
        try {
            JobKey jobKey = getJobKey(sync);
            log(String.format("Checking if job '%s' already exists.", jobKey), sync);
            if (!scheduler.checkExists(jobKey)) {
                JobDetail jobDetail = createDetailFor(sync);
                scheduler.addJob(jobDetail, true);
                log(String.format("Added a new job '%s' because it did not exist.", jobKey), sync);
            } else {
                log(String.format("Not creating a new job '%s' because it already exists.", jobKey), sync);
            }
        } catch (Exception e) {
            throw new SchedulerServiceException("Failed to add Quartz job.", e);
        }
    }

    @Override
    @Transactional
    public void runCleanAndSynchronize(SynchronizationEntity sync, String startedBy, FullLoadSchedulerConfig schedulerConfig) {
        Assert.notNull(sync, "Synchronization can't be null");

        log("Manually starting synchronization", sync);

        JobKey jobKey = getJobKey(sync);
        logger.info("Planing clean and sync using jobKeyName={}", jobKey);
        addJobIfNeeded(sync);

        logger.info("Triggering job jobKeyName={}", jobKey);

        JobDataMap jobDataMap = new JobDataMap();

        jobDataMap.putAll(jobDataMapPreparator.getJobDataMapForCleanAndSync(Optional.empty(), startedBy, schedulerConfig));

        Integer quartzPriority = getQuartzPriority(sync, schedulerConfig);

        scheduler.triggerJob(jobKey, jobDataMap, "cleanAndSync", quartzPriority);
    }

    @Override
    @Transactional
    public void clearSchedulerAndRescheduleAllSynchronizations() {
        clearSchedulerAndRescheduleAllSynchronizations(it -> {
        });
    }

    @Override
    @Transactional
    public void clearSchedulerAndRescheduleAllSynchronizations(Consumer<SynchronizationEntity> afterSyncRescheduled) {
        try {
            logger.info("Clearing Synchronization scheduler and rescheduling all synchronizations.");
            scheduler.clear();

            for (SynchronizationEntity sync : synchronizationService.findAll()) {
                scheduleSynchronization(sync);
                afterSyncRescheduled.accept(sync);
            }
            logger.info("Cleared Synchronization scheduler and rescheduled all synchronizations.");
        } catch (Exception e) {
            throw new SchedulerServiceException("Failed to clear and reschedule all synchronizations.", e);
        }
    }

    @Override
    public void runDisplayValueSync(SynchronizationEntity sync, String startedBy) {
        runCleanAndSynchronize(sync, startedBy, DEFAULT_DV_SCHEDULER_CONFIG);
    }

    @Override
    public void runDisplayValueSync(SynchronizationEntity sync, String startedBy, FullLoadSchedulerConfig fullLoadSchedulerConfig) {
        runCleanAndSynchronize(sync, startedBy, fullLoadSchedulerConfig);
    }

    @Override
    public void runConsistencyCheck(SynchronizationEntity sync, String startedBy, FullLoadSchedulerConfig fullLoadSchedulerConfig) {
        runCleanAndSynchronize(sync, startedBy, fullLoadSchedulerConfig);
    }

    @Override
    @Transactional
    public void runDifferentialSynchronization(SynchronizationEntity sync, String startedBy) {
        runDifferentialSynchronization(sync, startedBy, DEFAULT_DIFF_SYNC_SCHEDULER_CONFIG);
    }

    @Override
    @Transactional
    public void runDifferentialSynchronization(SynchronizationEntity sync, String startedBy, DiffSyncSchedulerConfig schedulerConfig) {
        Assert.notNull(sync, "Synchronization can't be null");
        log("Manually starting synchronization", sync);

        addJobIfNeeded(sync);

        int quartzPriority = getQuartzPriority(sync, schedulerConfig);

        JobDataMap jobData = jobDataMapPreparator.getJobDataMapForDiffSync(startedBy, schedulerConfig);
        scheduler.triggerJob(getJobKey(sync), jobData, "diffSync", quartzPriority);
    }

    @Override
    @Transactional
    public void resumeTheLastSync(SynchronizationEntity sync, String startedBy) {
        Assert.notNull(sync, "Synchronization can't be null");
        log("Manually resuming the last synchronization.", sync);
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("startedBy", startedBy);
        jobDataMap.put(SyncStart.Mode.RESUME_THE_LAST_SYNC.getJobKey(), true);
        addJobIfNeeded(sync);
        scheduler.triggerJob(getJobKey(sync), jobDataMap, "resumeLastSync", sync.getQuartzPriority());
    }

    @Override
    @Transactional
    public void cancelSynchronization(SynchronizationEntity sync) {
        Assert.notNull(sync, "Synchronization can't be null");

        try {

            final JobKey jobKey = getJobKey(sync);
            final boolean isWaiting = isWaiting(sync);
            final boolean isRunning = isRunning(sync);

            // Used only for logging; "waiting" wins when the job is both waiting and running.
            final String state;

            if (isWaiting) {
                state = "waiting";
            } else if (isRunning) {
                state = "running";
            } else {
                state = "idle";
            }

            log("Canceling " + state + " synchronization", sync);

            if (!isRunning && !isWaiting) {
                warn("Could not cancel synchronization, synchronization is not running or waiting to run.", sync);
                throw new SchedulerServiceException(ResolvableMessageContext.of("error.synchronization.cancel.not.running"));
            }

            final Date now = new Date();

            // Set when a recurring trigger is overdue, meaning a scheduled execution is queued;
            // rescheduling replaces such triggers with freshly computed ones.
            boolean hasNextFireTimeInThePast = false;
            for (Trigger trigger : scheduler.getTriggersOfJob(jobKey)) {
                // A trigger with no next fire time will not fire again on its own schedule, so the
                // waiting one-shot run is removed from the queue.
                if (trigger.getNextFireTime() == null) {
                    logger.debug("Unscheduling a trigger {} because it is waiting and it is a one-time job.", trigger);
                    scheduler.unscheduleJob(trigger.getKey());
                } else if (trigger.getNextFireTime().before(now)) {
                    logger.debug("Found a scheduled trigger that has the next execution time in the past: {}", trigger);
                    hasNextFireTimeInThePast = true;
                }
            }

            if (hasNextFireTimeInThePast) {
                log("Rescheduling a synchronization because some of its scheduled executions are waiting.", sync);
                // Rebuilds the job and its triggers from the entity, which drops the overdue ones
                // as a side effect.
                scheduleSynchronization(sync);
            }

            if (isRunning) {
                logger.debug("Interrupting a job {}.", jobKey);
                scheduler.interrupt(jobKey);
            }

            log("Cancelled " + state + " synchronization", sync);
        } catch (Exception e) {
            handleExceptionCouldNotCancelSynchronization(sync, e);
        }
    }

    /**
     * Logs a warning and always throws, so control never returns to the caller of
     * cancelSynchronization normally.
     */
    private void handleExceptionCouldNotCancelSynchronization(SynchronizationEntity sync, Exception e) {
        warn("Could not cancel synchronization due to error while interrupting the job", sync);
        throw new SchedulerServiceException("Could not cancel synchronization '" + sync.getName() + "'", e);
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isRunning(Long syncId) {
        Assert.notNull(syncId, "Synchronization id can't be null");
        return scheduler.isJobRunning(getJobKeyName(syncId));
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isRunning(SynchronizationEntity sync) {
        Assert.notNull(sync, "Synchronization can't be null");
        return scheduler.isJobRunning(getJobKeyName(sync));
    }

    @Override
    public boolean isWaiting(SynchronizationEntity sync) {
        Assert.notNull(sync, "Synchronization can't be null");
        return scheduler.isJobWaiting(getJobKey(sync));
    }

    @Override
    @Transactional
    public void configureScheduler(Collection<Long> syncIds, SchedulersForm schedulersForm) {
        Assert.notNull(syncIds, "Synchronization IDs must not be null");
        logger.debug("Setting scheduler to multiple synchronizations");
        offsetSchedulerTimezone(schedulersForm);
        syncIds.forEach(id -> processSync(synchronizationService.findSynchronization(id), schedulersForm));
    }

    @Override
    @Transactional
    public void configureScheduler(SynchronizationEntity sync, SchedulersForm schedulersForm) {
        Assert.notNull(sync, "Synchronization entity must not be null");
        offsetSchedulerTimezone(schedulersForm);
        processSync(sync, schedulersForm);
    }

    /**
     * Updates the incremental and additional schedulers, the priority and the manual flag,
     * persists the sync, and only then rebuilds its Quartz job, so the triggers are created from
     * the saved settings.
     */
    private void processSync(SynchronizationEntity sync, SchedulersForm schedulersForm) {
        configureIncrementalSyncScheduler(sync, schedulersForm.getIncrementalSchedulerForm());
        configureAdditionalSchedulers(sync, schedulersForm);
        sync.setSchedulerPriority(schedulersForm.getPriority());
        sync.setManual(schedulersForm.schedulersAreManual());
        synchronizationService.persistAndFillInUpdatedOn(sync);
        scheduleSynchronization(sync);
        log("Changed scheduler settings.", sync);
        log(sync.getIncrementalLoadSchedulerAsString(), sync);
        log(sync.getAdditionalSchedulersAsString(), sync);
    }

    /**
     * Shifts the incremental form and every additional form that has a scheduler type to the
     * server timezone; forms without a type are skipped here just as they are skipped when the
     * schedulers are configured.
     */
    private void offsetSchedulerTimezone(SchedulersForm schedulersForm) {
        SchedulerForm incrementalLoadScheduler = schedulersForm.getIncrementalSchedulerForm();
        timezoneConfigurator.offsetSchedulerTimezone(incrementalLoadScheduler, TargetTimezone.SERVER_TIMEZONE);
        ListUtils.stream(schedulersForm.getAdditionalSchedulerForms())
                .filter(it -> it.getSchedulerType() != null)
                .forEach(additionalScheduler ->
                        timezoneConfigurator.offsetSchedulerTimezone(additionalScheduler, TargetTimezone.SERVER_TIMEZONE));
    }

    /**
     * Reuses or creates the incremental scheduler entity and fills gaps in the form before copying
     * it onto the entity. A new entity is attached to the sync and persisted before it is
     * configured. A missing execution type is taken from the existing entity, else
     * INCREMENTAL_BACKUP for backup-type syncs, ARCHIVE for archive workflows, and
     * INCREMENTAL_SYNCHRONIZATION otherwise.
     */
    private void configureIncrementalSyncScheduler(SynchronizationEntity sync, SchedulerForm form) {
        SchedulerEntity schedulerEntity = sync.getIncrementalLoadScheduler();
        if (schedulerEntity == null) {
            log("Creating a new scheduler for synchronization", sync);
            schedulerEntity = new SchedulerEntity();
            sync.setIncrementalLoadScheduler(schedulerEntity);
            schedulerDao.persist(schedulerEntity);
        } else {
            log("Overriding the scheduler for synchronization", sync);
            // Keep the existing start date when the form does not provide one.
            if (form.getBeginDate() == null) {
                form.setBeginDate(sync.getIncrementalLoadScheduler().getStartDate());
            }
        }

        if (form.getExecutionType() == null) {
            if (schedulerEntity.getExecutionType() != null) {
                form.setExecutionType(schedulerEntity.getExecutionType());
            } else if (sync.isBackupOrBackupAttachmentType()) {
                form.setExecutionType(LoadExecutionType.INCREMENTAL_BACKUP);
            } else if (sync.isArchiveWorkflow()) {
                form.setExecutionType(LoadExecutionType.ARCHIVE);
            } else {
                form.setExecutionType(LoadExecutionType.INCREMENTAL_SYNCHRONIZATION);
            }
        }

        schedulerEntityConfigurator.configureSchedulerEntity(schedulerEntity, form);
    }

    /**
     * Drops the schedulers that are no longer in the form, then updates or creates one entity for
     * each remaining form that has a scheduler type.
     */
    private void configureAdditionalSchedulers(SynchronizationEntity sync, SchedulersForm schedulersForm) {
        deleteRemovedAdditionalSchedulers(sync, schedulersForm);

        ListUtils.stream(schedulersForm.getAdditionalSchedulerForms())
                .filter(it -> it.getSchedulerType() != null)
                .forEach(additionalScheduler -> configureAdditionalScheduler(sync, additionalScheduler));
    }

    /**
     * Keeps only the additional schedulers whose ids still appear in the form. A null list keeps
     * every existing scheduler, while an empty list removes them all. Forms without an id are new
     * schedulers and protect nothing. With existing ids {3, 5} and form ids {5, null}, scheduler 3
     * is removed, 5 is kept and a new one is created later. The full-load scheduler is cleared by
     * the same id rule.
     */
    private void deleteRemovedAdditionalSchedulers(SynchronizationEntity sync, SchedulersForm schedulersForm) {
        if (schedulersForm.getAdditionalSchedulerForms() == null) {
            // The form may come without any additional schedulers.
            return;
        }

        Set<Long> presentSchedulerFormsIds = ListUtils.stream(schedulersForm.getAdditionalSchedulerForms())
                .map(SchedulerForm::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        sync.getAdditionalSchedulers().removeIf(additionalScheduler -> !presentSchedulerFormsIds.contains(additionalScheduler.getId()));
        if (sync.getFullLoadScheduler() != null && !presentSchedulerFormsIds.contains(sync.getFullLoadScheduler().getId())) {
            sync.setFullLoadScheduler(null);
        }
    }

    /**
     * Forms without an execution type default to the full-load default type before being copied
     * onto the entity.
     */
    private void configureAdditionalScheduler(SynchronizationEntity sync, SchedulerForm form) {
        SchedulerEntity additionalSchedulerEntity = getOrCreateSchedulerEntity(sync, form);

        if (form.getExecutionType() == null) {
            form.setExecutionType(LoadExecutionType.getFullLoadDefault());
        }
        schedulerEntityConfigurator.configureSchedulerEntity(additionalSchedulerEntity, form);
    }

    /**
     * Finds the sync's additional scheduler with the form's id. A form with a null or unknown id
     * gets a new entity, which is added to the sync and persisted right away.
     */
    private SchedulerEntity getOrCreateSchedulerEntity(SynchronizationEntity sync, SchedulerForm form) {
        Optional<SchedulerEntity> maybeAdditionalSchedulerEntity = sync.getAdditionalSchedulers().stream()
                .filter(schedulerEntity -> Objects.nonNull(schedulerEntity.getId()))
                .filter(schedulerEntity -> schedulerEntity.getId().equals(form.getId())).findFirst();
        if (maybeAdditionalSchedulerEntity.isPresent()) {
            return maybeAdditionalSchedulerEntity.get();
        } else {
            SchedulerEntity additionalSchedulerEntity = new SchedulerEntity();
            sync.addAdditionalScheduler(additionalSchedulerEntity);
            schedulerDao.persist(additionalSchedulerEntity);
            return additionalSchedulerEntity;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public SchedulerForm setUpSchedulerForm(Long syncId) {
        Assert.notNull(syncId, "Synchronization ID must not be null");
        final SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);
        return schedulerMapper.fromEntityToFormInUserTimezone(sync.getIncrementalLoadScheduler());
    }

    /**
     * Builds the per-sync MirrorJob under the sync's job name with the sync id in its data. It is
     * stored durably so that, in Quartz terms, the job stays registered even while no trigger
     * points at it, which manual runs rely on.
     */
    private JobDetail createDetailFor(SynchronizationEntity sync) {
        JobBuilder jobBuilder = JobBuilder.newJob(MirrorJob.class);
        jobBuilder.withIdentity(getJobKeyName(sync));

        jobBuilder.usingJobData("synchronizationId", sync.getEntityId());
        jobBuilder.storeDurably(true);

        return jobBuilder.build();
    }

    /**
     * Picks the trigger factory that the strategy registers for the scheduler's definition type,
     * treating a missing type as MANUALLY.
     */
    private Trigger createTriggerFor(SchedulerEntity schedulerEntity, SynchronizationEntity sync, String jobName, String triggerName, int quartzPriority) {
        SchedulerDefinitionType type = schedulerEntity.getSchedulerDefinitionType();
        if (type == null) {
            type = SchedulerDefinitionType.MANUALLY;
        }
        final TriggerFactory triggerFactory = strategy.find(type, TriggerFactory.class);
        return triggerFactory.createTrigger(schedulerEntity, sync, jobName, triggerName, quartzPriority);
    }

    private static String getJobKeyName(SynchronizationEntity sync) {
        return getJobKeyName(sync.getEntityId());
    }

    private static String getTriggerName(String jobName, SchedulerEntity schedulerEntity) {
        String triggerName = jobName + "_SchedulerId_" + schedulerEntity.getEntityId();

        return triggerName + "_AdditionalSchedulerLoad";
    }

    /**
     * Reverses getTriggerName: "SyncId_42_SchedulerId_7_AdditionalSchedulerLoad" yields 7. Names
     * without the pattern, such as "SyncId_42_IncrementalLoad", leave a non-numeric string, so the
     * parse fails and the result is empty.
     */
    private static Optional<Long> extractSchedulerIdFromTriggerName(String name) {
        String id = name.replaceFirst(".*_SchedulerId_", "")
                .replaceFirst("_AdditionalSchedulerLoad", "");

        try {
            return Optional.of(Long.valueOf(id));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private static String getJobKeyName(Long syncId) {
        return JOB_KEY_PREFIX + syncId;
    }

    private static JobKey getJobKey(SynchronizationEntity sync) {
        return new JobKey(getJobKeyName(sync));
    }

    /**
     * Replaces the injected scheduler with the given instance.
     */
    public void setScheduler(EnhancedQuartzScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Debug-level log tagged with the sync's id and job name.
     */
    private static void log(String message, SynchronizationEntity sync) {
        logger.debug(LOG_TEXT, sync.getEntityId(), getJobKeyName(sync), message);
    }

    private void warn(String message, SynchronizationEntity sync) {
        logger.warn(LOG_TEXT, sync.getEntityId(), getJobKeyName(sync), message);
    }

    @Override
    @Transactional(readOnly = true)
    public List<SchedulerForm> setUpCleanAndSynchronizeSchedulerForm(Long syncId) {
        Assert.notNull(syncId, "Synchronization ID must not be null");
        final SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);
        return ListUtils.stream(sync.getAdditionalSchedulers())
                .map(schedulerEntity -> schedulerMapper.fromEntityToFormInUserTimezone(schedulerEntity, new SchedulerForm()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    @Transactional(readOnly = true)
    public SchedulerPriority getSchedulerPriority(Long syncId) {
        Assert.notNull(syncId, "Synchronization ID must not be null");
        return synchronizationDao.findSchedulerPriority(syncId);
    }

    @Override
    @Transactional
    public void deleteJobAndTriggers(SynchronizationEntity sync) {
        Assert.notNull(sync, "Synchronization can't be null");
        log("Deleting synchronization from scheduler.", sync);
        forceDeleteJobAndTriggers(sync);
    }

    @Override
    @Transactional
    public void forceDeleteJobAndTriggers(SynchronizationEntity sync) {
        try {
            JobKey jobKey = getJobKey(sync);
            log("Deleting a job " + jobKey, sync);
            if (!scheduler.checkExists(jobKey)) {
                log("Not deleted a job " + jobKey + " because it does not exist.", sync);
                return;
            }

            scheduler.deleteJobSafely(jobKey);
            log("Deleted a job " + jobKey + " from scheduler.", sync);
        } catch (Exception e) {
            throw new SchedulerServiceException("Failed to delete synchronization '" + sync.getName() + "'", e);
        }
    }

    @Override
    @Transactional
    public void deleteJob(String name) {
        scheduler.deleteJobSafely(new JobKey(name));
    }

    @Override
    public void pokeSchedulerThread() {
        try {
            logger.info("Poking {} to wake up the scheduler thread.", QuartzSchedulerThreadWeakUpJob.class.getSimpleName());
            final UUID pokeJobUuid = UUID.randomUUID();
            final JobBuilder jobBuilder = JobBuilder.newJob(QuartzSchedulerThreadWeakUpJob.class);
            jobBuilder.withIdentity("PokeSchedulerJob_" + pokeJobUuid);
            final JobDetail jobDetail = jobBuilder.build();
            final TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
            triggerBuilder.startNow();
            triggerBuilder.withIdentity("PokeSchedulerTrigger_" + pokeJobUuid);
            final Trigger trigger = triggerBuilder.startNow().build();
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (Exception e) {
            logger.warn("Failed to poke Quartz scheduler job.", e);
        }
    }

    @Override
    public ImmutableList<PlannedExecution> computeSchedule(SynchronizationEntity sync, Date from, int limit) {
        final ImmutableList.Builder<PlannedExecution> schedules = ImmutableList.builderWithExpectedSize(limit);

        final JobKey jobKey = getJobKey(sync);

        if (!scheduler.checkExists(jobKey)) {
            return ImmutableList.of();
        }
        final List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);

        // A null start means the preview begins at the current time.
        Date nextFireTime = from != null ? from : new Date();

        int i = 0;
        do {
            final Date fireTimeAfter = nextFireTime;
            // Triggers without a further fire time are skipped.
            TreeMap<Date, List<Pair<Date, Optional<Long>>>> fireTimes =
                    triggers.stream()
                            .map(it -> {
                                // Incremental triggers give an empty scheduler id, while
                                // additional triggers give the id embedded in their name.
                                final Optional<Long> schedulerId = extractSchedulerIdFromTriggerName(it.getKey().getName());
                                return Pair.of(it.getFireTimeAfter(fireTimeAfter), schedulerId);
                            })
                            .filter(pair -> pair.getKey() != null)
                            .collect(Collectors.groupingBy(Pair::getKey, TreeMap::new, Collectors.toList()));
            // The TreeMap sorts by fire time, so the first entry holds every trigger firing at the
            // earliest instant.
            List<Pair<Date, Optional<Long>>> minFireTimes = fireTimes.isEmpty() ? List.of() : fireTimes.firstEntry().getValue();

            nextFireTime = !minFireTimes.isEmpty() ? minFireTimes.getFirst().getKey() : null;
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Times are shifted to the user's timezone and formatted to minute precision.
            minFireTimes.forEach(it -> schedules.add(new PlannedExecution(dateFormat.format(TimezoneUtils.getAsUserTimezone(it.getKey())), it.getValue())));

            i++;
        } while (nextFireTime != null && i <= limit);

        return schedules.build();
    }

    @Override
    public Optional<Boolean> triggersHaveSchedulerId(SynchronizationEntity sync) {
        Assert.notNull(sync, "Synchronization can't be null");
        try {
            JobKey jobKey = getJobKey(sync);
            if (!scheduler.checkExists(jobKey)) {
                return Optional.empty();
            }
            List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey);

            if (triggers.isEmpty()) {
                return Optional.empty();
            }

            Optional<? extends Trigger> firstWithoutSchedulerId = triggers.stream().filter(trigger -> trigger.getJobDataMap().get("schedulerId") == null).findFirst();
            return Optional.of(firstWithoutSchedulerId.isEmpty());
        } catch (Exception e) {
            throw new SchedulerServiceException("Could not schedule synchronization '" + sync.getName() + "'", e);
        }
    }

    public void setSynchronizationService(SynchronizationService synchronizationService) {
        this.synchronizationService = synchronizationService;
    }

    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
    }

    /**
     * A highest-priority request maps to Integer.MAX_VALUE, otherwise the config's priority is
     * used, and if that is null the sync's own priority applies. Quartz uses the value to order
     * triggers due at the same time.
     */
    private int getQuartzPriority(SynchronizationEntity sync, SchedulerConfig schedulerConfig) {
        int quartzPriority;
        if (schedulerConfig.isRunWithHighestPriority()) {
            quartzPriority = Integer.MAX_VALUE;
        } else if (schedulerConfig.getSchedulerPriority() != null) {
            quartzPriority = schedulerConfig.getSchedulerPriority().getQuartzPriority();
        } else {
            quartzPriority = sync.getSchedulerPriority().getQuartzPriority();
        }
        return quartzPriority;
    }
}
