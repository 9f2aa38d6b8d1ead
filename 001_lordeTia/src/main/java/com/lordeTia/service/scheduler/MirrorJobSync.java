/*
 * Holds per-run scheduling and schema settings for a mirror job: a configured scheduler priority,
 * the priority actually executed with, an auto schema update mode and its config, and a delete
 * type. Except for the executed priority, every accessor stores or returns its field unchanged. No
 * setter checks its input, so any field may be null.
 */
package com.lordeTia.service.scheduler;

import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;

public class MirrorJobSync {
    private SchedulerPriority schedulerPriority;
    private SchedulerPriority executedSchedulerPriority;
    private AutoSchemaUpdate autoSchemaUpdate;
    private AutoSchemaUpdateConfig autoSchemaUpdateConfig;

    private DeleteType deleteType;

    public void setSchedulerPriority(SchedulerPriority schedulerPriority) {
        this.schedulerPriority = schedulerPriority;
    }

    public SchedulerPriority getSchedulerPriority() {
        return schedulerPriority;
    }

    public void setExecutedSchedulerPriority(SchedulerPriority executedSchedulerPriority) {
        this.executedSchedulerPriority = executedSchedulerPriority;
    }

    public SchedulerPriority getExecutedSchedulerPriority() {
        // Falls back to the configured priority while no executed priority has been set. For
        // example, a configured priority with no executed one returns the configured priority.
        // When both are null the result is null.
        if (executedSchedulerPriority == null && schedulerPriority != null) return schedulerPriority;
        return executedSchedulerPriority;
    }

    public AutoSchemaUpdate getAutoSchemaUpdate() {
        return autoSchemaUpdate;
    }

    public void setAutoSchemaUpdate(AutoSchemaUpdate autoSchemaUpdate) {
        this.autoSchemaUpdate = autoSchemaUpdate;
    }

    public AutoSchemaUpdateConfig getAutoSchemaUpdateConfig() {
        return autoSchemaUpdateConfig;
    }

    public void setAutoSchemaUpdateConfig(AutoSchemaUpdateConfig autoSchemaUpdateConfig) {
        this.autoSchemaUpdateConfig = autoSchemaUpdateConfig;
    }

    public void setDeleteType(DeleteType deleteType) {
        this.deleteType = deleteType;
    }

    public DeleteType getDeleteType() {
        return deleteType;
    }
}
