/*
 * Mutable form bean holding a synchronization's advanced settings: an editable flag, an
 * AutoSchemaUpdate choice, a DeleteType, and two EnabledDisabledEnum switches, consistencyCheck
 * and downloadAllUpdated. Each field is read and written only through its plain getter and setter.
 * Nothing validates or defaults the values beyond Java's own, so editable starts false and the
 * other fields start null until set.
 */
package com.lordeTia.web.synchronization.run_exceptionally.form;

import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;

public class AdvancedSettingsSubForm {
    /**
     * Only a stored flag: nothing in this class checks it, so the setters still change fields when
     * it is false.
     */
    private boolean editable;
    private AutoSchemaUpdate autoSchemaUpdate;
    private DeleteType deleteType;
    private EnabledDisabledEnum consistencyCheck;
    private EnabledDisabledEnum downloadAllUpdated;


    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public AutoSchemaUpdate getAutoSchemaUpdate() {
        return autoSchemaUpdate;
    }

    public void setAutoSchemaUpdate(AutoSchemaUpdate autoSchemaUpdate) {
        this.autoSchemaUpdate = autoSchemaUpdate;
    }

    public EnabledDisabledEnum getConsistencyCheck() {
        return consistencyCheck;
    }

    public void setConsistencyCheck(EnabledDisabledEnum consistencyCheck) {
        this.consistencyCheck = consistencyCheck;
    }

    public EnabledDisabledEnum getDownloadAllUpdated() {
        return downloadAllUpdated;
    }

    public void setDownloadAllUpdated(EnabledDisabledEnum downloadAllUpdated) {
        this.downloadAllUpdated = downloadAllUpdated;
    }

    public DeleteType getDeleteType() {
        return deleteType;
    }

    public void setDeleteType(DeleteType deleteType) {
        this.deleteType = deleteType;
    }

}
