/*
 * Groups one incremental scheduler form, an optional list of additional scheduler forms, a
 * run-immediately flag, a priority and a syncIds string. The provideDefaultValues flag, true by
 * default, makes getIncrementalSchedulerForm create and keep an empty SchedulerForm when none is
 * set, and also decides whether deepCopy copies the scheduler forms at all. schedulersAreManual
 * checks that each scheduler present has type MANUALLY, treating a null form as manual.
 */
package com.lordeTia.web.synchronization.form;

import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.util.collections.ListUtils;

import java.util.List;

public class SchedulersForm {

    /**
     * The two-form constructor leaves this true; the four-argument one sets it from the enum.
     */
    private boolean provideDefaultValues = true;
    private SchedulerForm incrementalSchedulerForm;
    private List<SchedulerForm> additionalSchedulerForms;
    private boolean runImmediately = false;
    private SchedulerPriority priority = SchedulerPriority.getDefault();
    private String syncIds;

    public SchedulersForm() {
    }

    public SchedulersForm(SchedulerForm incrementalSchedulerForm, List<SchedulerForm> additionalSchedulerForms) {
        this.incrementalSchedulerForm = incrementalSchedulerForm;
        this.additionalSchedulerForms = additionalSchedulerForms;
    }

    public SchedulersForm(SchedulerForm incrementalSchedulerForm, List<SchedulerForm> additionalSchedulerForms, ProvideDefaultValues provideDefaultValues, SchedulerPriority priority) {
        this.incrementalSchedulerForm = incrementalSchedulerForm;
        this.additionalSchedulerForms = additionalSchedulerForms;
        // Only YES gives true; NO or null gives false.
        this.provideDefaultValues = provideDefaultValues == ProvideDefaultValues.YES;
        this.priority = priority;
    }

    public void setProvideDefaultValues(boolean provideDefaultValues) {
        this.provideDefaultValues = provideDefaultValues;
    }

    public SchedulerForm getIncrementalSchedulerForm() {
        // The getter changes state: once it runs with the flag on, the field holds an empty form
        // and later checks see it as set.
        if (incrementalSchedulerForm == null && provideDefaultValues) {
            incrementalSchedulerForm = new SchedulerForm();
        }
        return incrementalSchedulerForm;
    }

    public void setIncrementalSchedulerForm(SchedulerForm incrementalSchedulerForm) {
        this.incrementalSchedulerForm = incrementalSchedulerForm;
    }

    public List<SchedulerForm> getAdditionalSchedulerForms() {
        return additionalSchedulerForms;
    }

    public void setAdditionalSchedulerForms(List<SchedulerForm> additionalSchedulerForms) {
        this.additionalSchedulerForms = additionalSchedulerForms;
    }

    public SchedulersForm deepCopy() {
        SchedulersForm schedulersForm = new SchedulersForm();
        // With the flag off, the copy gets no scheduler forms even if this one has them, and the
        // copy's own flag stays at its default true.
        if (incrementalSchedulerForm != null && provideDefaultValues) {
            schedulersForm.setIncrementalSchedulerForm(getIncrementalSchedulerForm().deepCopy());
        }
        if (additionalSchedulerForms != null && provideDefaultValues) {
            // Stream.toList returns an unmodifiable list, so adding to the copied list throws.
            schedulersForm.setAdditionalSchedulerForms(additionalSchedulerForms.stream().map(SchedulerForm::deepCopy).toList());
        }
        // Only runImmediately and priority are carried over here; the copy's syncIds stays null.
        schedulersForm.setRunImmediately(isRunImmediately());
        schedulersForm.setPriority(getPriority());
        return schedulersForm;
    }

    public boolean schedulersAreManual() {
        // With the flag on and no incremental form, the getter creates an empty form whose null
        // type is not MANUALLY, so the result is false; with the flag off, the null form counts as
        // manual.
        return isManual(getIncrementalSchedulerForm()) && ListUtils.stream(getAdditionalSchedulerForms()).allMatch(this::isManual);
    }

    private boolean isManual(SchedulerForm schedulerForm) {
        if (schedulerForm == null) {
            return true;
        }
        return schedulerForm.getSchedulerType() == SchedulerDefinitionType.MANUALLY;
    }

    public boolean isRunImmediately() {
        return runImmediately;
    }

    public void setRunImmediately(boolean runImmediately) {
        this.runImmediately = runImmediately;
    }

    public SchedulerPriority getPriority() {
        return priority;
    }

    public void setPriority(SchedulerPriority priority) {
        this.priority = priority;
    }

    public String getSyncIds() {
        return syncIds;
    }

    public void setSyncIds(String syncIds) {
        this.syncIds = syncIds;
    }

    /**
     * Used by the four-argument constructor to turn provideDefaultValues on or off.
     */
    public enum ProvideDefaultValues {
        YES, NO
    }
}
