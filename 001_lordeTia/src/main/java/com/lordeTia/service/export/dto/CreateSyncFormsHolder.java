/*
 * Groups the four forms that together describe one synchronization being created: the main form
 * and its settings form are fixed at construction, while the scheduler and advanced-settings forms
 * can be replaced later through setters.
 */
package com.lordeTia.service.export.dto;

import com.lordeTia.web.synchronization.form.AdvancedSettingsForm;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

public class CreateSyncFormsHolder {

    /**
     * Read by CreateSynchronizationFormsHolders to group selected objects by entity type; it may
     * be null, and that code then skips the holder.
     */
    private final CreateSynchronizationForm synchronizationForm;

    private final SynchronizationSettingsForm settingsForm;

    /**
     * Not final, unlike the first two forms, so it can be filled in or swapped after the holder is
     * built.
     */
    private SchedulersForm schedulersForm;

    private AdvancedSettingsForm advancedSettingsForm;

    public CreateSyncFormsHolder(CreateSynchronizationForm synchronizationForm, SynchronizationSettingsForm settingsForm, SchedulersForm schedulersForm, AdvancedSettingsForm advancedSettingsForm) {
        this.synchronizationForm = synchronizationForm;
        this.settingsForm = settingsForm;
        this.schedulersForm = schedulersForm;
        this.advancedSettingsForm = advancedSettingsForm;
    }

    public CreateSynchronizationForm getSynchronizationForm() {
        return synchronizationForm;
    }

    public SynchronizationSettingsForm getSettingsForm() {
        return settingsForm;
    }

    public SchedulersForm getSchedulersForm() {
        return schedulersForm;
    }

    public void setSchedulersForm(SchedulersForm schedulersForm) {
        this.schedulersForm = schedulersForm;
    }

    public AdvancedSettingsForm getAdvancedSettingsForm() {
        return advancedSettingsForm;
    }

    public void setAdvancedSettingsForm(AdvancedSettingsForm advancedSettingsForm) {
        this.advancedSettingsForm = advancedSettingsForm;
    }
}
