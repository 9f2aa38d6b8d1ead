/*
 * Abstract base for mirror tasks that bundles the injected collaborators and helpers its
 * subclasses share. It finds the key-based data provider for a sync's snow object through the
 * strategy lookup, loads the sync with its details into the job data, and saves the changeable
 * fields of the job's activity log. Its many logging overloads all forward to the inherited
 * taskLogger and pass the runtime class, so entries name the concrete task. The logAndAppend
 * variants also copy each formatted line into a caller's StringBuilder. getDataProvider reads
 * data.getSync(), so the sync must already be set, for example by setSyncToJobData.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.tasks.lib.SyncLoader;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.SncDateHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseMirrorTask extends RootBaseMirrorTask {

    @Autowired protected SncDateHelper sncDateHelper;
    @Autowired protected Features features;
    @Autowired protected Strategy strategy;
    @Autowired protected SyncRunInterruptionChecker interruptionChecker;
    /**
     * Private, unlike the other collaborators, so subclasses reach it only through
     * getActivityLogService or updateLog.
     */
    @Autowired private ActivityLogService activityLogService;
    @Autowired protected AuditColumnsConfig auditColumnsConfig;
    @Autowired protected MirrorAuditColumns mirrorAuditColumns;
    @Autowired protected SynchronizationService synchronizationService;
    @Autowired protected SyncLoader syncLoader;

    protected KeyBasedDataProviderService getDataProvider(MirrorJobData data) {
        // Dereferences data.getSync() directly, so this throws if the job data's sync has not been
        // loaded yet.
        return strategy.find(data.getSync().getSnowObject(), KeyBasedDataProviderService.class);
    }

    protected void updateLog(MirrorJobData data) {
        // Persists only the fields the activity log service treats as changeable, taken from the
        // log object held by this job's data.
        activityLogService.updateChangeableFields(data.getActivityLog());
    }

    protected SynchronizationEntity setSyncToJobData(MirrorJobData jobData) {
        // Overwrites any sync already on the job data with a fresh one loaded by syncId, and
        // returns that same stored instance.
        jobData.setSync(syncLoader.loadSyncWithDetails(jobData.getSyncId()));
        return jobData.getSync();
    }

    public ActivityLogService getActivityLogService() {
        return activityLogService;
    }

    public void setActivityLogService(ActivityLogService activityLogService) {
        this.activityLogService = activityLogService;
    }

    protected void log(final String message) {
        // getClass() gives the concrete subclass at runtime, so messages are attributed to the
        // task that ran rather than to this base class.
        taskLogger.log(message, getClass());
    }

    protected void log(final String message, Object param1) {
        taskLogger.log(message, param1, getClass());
    }

    protected void logAndAppend(final String message, StringBuilder sb) {
        // Each shorter overload pads its unused parameters with null and delegates to the
        // six-argument version, which holds the only formatting and appending logic.
        logAndAppend(message, null, null, null, null, sb);
    }

    protected void logAndAppend(final String message, Object param1, StringBuilder sb) {
        logAndAppend(message, param1, null, null, null, sb);
    }

    protected void logAndAppend(final String message, Object param1, Object param2, Object param3, StringBuilder sb) {
        logAndAppend(message, param1, param2, param3, null, sb);
    }

    protected void logAndAppend(final String message, Object param1, Object param2, Object param3, Object param4, StringBuilder sb) {
        // The message is formatted once so the logged text and the appended text are identical.
        // The two trailing nulls fill the formatter's fifth and sixth parameter slots.
        final String formattedMessage = taskLogger.formatMessage(message, param1, param2, param3, param4, null, null);
        taskLogger.log(formattedMessage, getClass());
        // Each appended entry is getPrefix() plus the formatted message plus a newline, so sb
        // accumulates one prefixed line per call.
        sb.append(getPrefix()).append(formattedMessage).append("\n");
    }

    protected void logAndAppend(final String message, Object param1, Object param2, StringBuilder sb) {
        logAndAppend(message, param1, param2, null, null, sb);
    }

    protected void log(final String message, Object param1, Object param2) {
        taskLogger.log(message, param1, param2, getClass());
    }

    protected void log(final String message, Object param1, Object param2, Object param3, Object param4) {
        taskLogger.log(message, param1, param2, param3, param4, getClass());
    }

    protected void logWarning(final String message) {
        taskLogger.logWarning(message, getClass());
    }

    protected void logWarning(final String message, Object param1) {
        taskLogger.logWarning(message, param1, getClass());
    }

    protected void logWarning(final String message, Object param1, Object param2) {
        // Unlike the one-parameter logWarning, this goes through the general log call with
        // MessageType.WARNING and null for the three unused parameters.
        taskLogger.log(message, param1, param2, null, null, null, MirrorLogger.MessageType.WARNING, getClass());
    }

    protected void logError(final String message, Object param1) {
        taskLogger.logError(message, param1, getClass());
    }

    protected void logError(final String message) {
        taskLogger.logError(message, getClass());
    }

    protected void log(final String message, Object param1, Object param2, Object param3) {
        // Uses the general eight-argument log call with MessageType.NORMAL, filling the two unused
        // parameter slots with null.
        taskLogger.log(message, param1, param2, param3, null, null, MirrorLogger.MessageType.NORMAL, getClass());
    }

    protected void log(final String message, Object param1, Object param2, Object param3, Object param4, Object param5) {
        taskLogger.log(message, param1, param2, param3, param4, param5, MirrorLogger.MessageType.NORMAL, getClass());
    }

    public void log(final String message, final MirrorLogger.MessageType messageType) {
        taskLogger.log(message, messageType, getClass());
    }

    public void log(final List<String> messages) {
        // Each message becomes its own log entry. An empty list logs nothing.
        for (String message : messages) {
            taskLogger.log(message, getClass());
        }
    }

    public TaskLogger getTaskLogger() {
        return taskLogger;
    }

    public void setTaskLogger(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    public SncDateHelper getSncDateHelper() {
        return sncDateHelper;
    }

    public void setSncDateHelper(final SncDateHelper sncDateHelper) {
        this.sncDateHelper = sncDateHelper;
    }

    public void setStrategy(final Strategy strategy) {
        this.strategy = strategy;
    }

    public void setInterruptionChecker(SyncRunInterruptionChecker interruptionChecker) {
        this.interruptionChecker = interruptionChecker;
    }

    public void setSyncLoader(SyncLoader syncLoader) {
        this.syncLoader = syncLoader;
    }
}
