/*
 * A SchedulerService that never schedules anything. Every void method returns at once without side
 * effects, and every query returns a fixed answer that ignores its arguments. The answers are
 * false for the running and waiting checks, null for the scheduler form and priority, and empty
 * lists for the forms and planned executions. triggersHaveSchedulerId returns a present false.
 * Callers using this service must therefore handle null forms and priorities, and may rely on
 * every list they get being empty.
 */
package com.lordeTia.service.scheduler;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public class NoopSchedulerService implements SchedulerService {
    @Override
    public void scheduleSynchronization(SynchronizationEntity sync) {

    }

    @Override
    public void runIncrementalSynchronization(SynchronizationEntity sync, String startedBy) {

    }

    @Override
    public void runIncrementalSynchronization(SynchronizationEntity sync, String startedBy, IncrementalSchedulerConfig schedulerConfig) {

    }

    @Override
    public void runDisplayValueSync(SynchronizationEntity sync, String startedBy) {

    }

    @Override
    public void runDisplayValueSync(SynchronizationEntity sync, String startedBy, FullLoadSchedulerConfig config) {

    }

    @Override
    public void runConsistencyCheck(SynchronizationEntity sync, String startedBy, FullLoadSchedulerConfig config) {

    }

    @Override
    public void runCleanAndSynchronize(SynchronizationEntity sync, String startedBy, FullLoadSchedulerConfig schedulerConfig) {

    }

    @Override
    public void runDifferentialSynchronization(SynchronizationEntity sync, String startedBy) {

    }

    @Override
    public void runDifferentialSynchronization(SynchronizationEntity sync, String startedBy, DiffSyncSchedulerConfig schedulerConfig) {

    }

    @Override
    public void resumeTheLastSync(SynchronizationEntity sync, String startedBy) {

    }

    @Override
    public void scheduleFullSynchronization(SynchronizationEntity sync) {

    }

    @Override
    public void deleteJobAndTriggers(SynchronizationEntity sync) {

    }

    @Override
    public void forceDeleteJobAndTriggers(SynchronizationEntity sync) {

    }

    @Override
    public void deleteJob(String name) {

    }

    @Override
    public void cancelSynchronization(SynchronizationEntity sync) {

    }

    /**
     * No run is ever reported as running or waiting, whichever id or entity is passed.
     */
    @Override
    public boolean isRunning(Long syncId){
        return false;
    }

    @Override
    public boolean isRunning(SynchronizationEntity sync) {
        return false;
    }

    @Override
    public boolean isWaiting(SynchronizationEntity sync) {
        return false;

    }

    @Override
    public void configureScheduler(Collection<Long> ids, SchedulersForm schedulersForm) {

    }

    @Override
    public void configureScheduler(SynchronizationEntity sync, SchedulersForm schedulersForm) {

    }

    /**
     * Returns null rather than an empty form, so callers that dereference the result need a null
     * check.
     */
    @Override
    public SchedulerForm setUpSchedulerForm(Long syncId) {
        return null;
    }

    @Override
    public List<SchedulerForm> setUpCleanAndSynchronizeSchedulerForm(Long syncId) {
        return Collections.emptyList();
    }

    /**
     * No priority is known for any sync, so the result is always null.
     */
    @Override
    public SchedulerPriority getSchedulerPriority(Long syncId) {
        return null;
    }

    @Override
    public void clearSchedulerAndRescheduleAllSynchronizations() {

    }

    @Override
    public void clearSchedulerAndRescheduleAllSynchronizations(Consumer<SynchronizationEntity> afterSyncRescheduled) {

    }

    @Override
    public void pokeSchedulerThread() {

    }

    /**
     * Always an empty list, whatever the start date or limit, even for a positive limit.
     */
    @Override
    public ImmutableList<PlannedExecution> computeSchedule(SynchronizationEntity sync, Date from, int limit) {
        return ImmutableList.of();
    }

    /**
     * Returns a present Optional holding false, not an empty Optional, so callers see a definite
     * "no scheduler id" answer.
     */
    @Override
    public Optional<Boolean> triggersHaveSchedulerId(SynchronizationEntity synchronization) {
        return Optional.of(false);
    }
}
