/*
 * Edits backup attachment synchronization settings through the parent settings flow and adds the
 * two fields specific to this type: retention period and local directory. On first display these
 * are copied from the stored snow object. After a POST with action=updateForm, the formUpdated
 * flag keeps the user's values, so the page shows the edits when it is rendered again.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/synchronization/{syncId}/backupAttachmentSettings")
@Breadcrumb(key = "breadcrumb.synchronization.edit.settings", parent = DetailSynchronizationController.class)
public class EditSynchronizationSettingsForBackupAttachmentController extends AbstractEditSynchronizationSettingsController {

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }

    @Override
    protected String getShowPageViewName() {
        return "synchronizationSettingsBackupAttachment";
    }

    /**
     * Fills the fields only when the model is not flagged as updated. The cast assumes the
     * synchronization's snow object is a SnowBackupAttachmentEntity; any other type throws
     * ClassCastException.
     */
    @Override
    protected void populateTypeSpecificFieldsOfSettingsForm(SynchronizationSettingsForm form, ModelMap model, SynchronizationEntity sync) {
        if (!isFormUpdated(model)) {
            SnowBackupAttachmentEntity snowBackupAttachmentEntity = (SnowBackupAttachmentEntity) sync.getSnowObject();
            form.setRetentionPeriod(snowBackupAttachmentEntity.getRetentionPeriod());
            form.setLocalDir(snowBackupAttachmentEntity.getLocalDir());
        }
    }

    @PostMapping(params = {"action=updateForm"})
    public String update(
            @PathVariable Long syncId,
            @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm form,
            BindingResult bindingResult,
            ModelMap model) {
        // Set before showPage so that populateTypeSpecificFieldsOfSettingsForm does not overwrite
        // the submitted retention period and local directory.
        model.put("formUpdated", true); 
        return showPage(syncId, form, model);
    }
}
