/*
 * Connects attachment synchronizations to the parent settings editor by naming the ATTACHMENT type
 * and the synchronizationSettingsAttachment view, which the archive attachment controller also
 * uses. Posting action=updateForm renders the page again from the submitted form with formUpdated
 * set, without saving.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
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
@RequestMapping("/synchronization/{syncId}/attachmentSettings")
@Breadcrumb(key = "breadcrumb.synchronization.edit.settings", parent = DetailSynchronizationController.class)
public class EditSynchronizationSettingsForAttachmentController extends AbstractEditSynchronizationSettingsController {

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.ATTACHMENT;
    }

    @Override
    protected String getShowPageViewName() {
        return "synchronizationSettingsAttachment";
    }

    @PostMapping(params = {"action=updateForm"})
    public String update(
            @PathVariable Long syncId,
            @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm form,
            BindingResult bindingResult,
            ModelMap model) {
        // Set before showPage so that hooks which test isFormUpdated keep the submitted values
        // instead of reloading stored ones.
        model.put("formUpdated", true);
        return showPage(syncId, form, model);
    }
}
