/*
 * Connects archive attachment synchronizations to the parent controller's shared settings editor.
 * It names the ARCHIVE_ATTACHMENT type and the view to render. It also adds a POST with
 * action=updateForm that renders the page again from the submitted form without saving.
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
@RequestMapping("/synchronization/{syncId}/archiveAttachmentSettings")
@Breadcrumb(key = "breadcrumb.synchronization.edit.settings", parent = DetailSynchronizationController.class)
public class EditSynchronizationSettingsForArchiveAttachmentController extends AbstractEditSynchronizationSettingsController {

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
    }

    /**
     * This view is also used by the plain attachment settings controller.
     */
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
        // Set before showPage so that hooks which test isFormUpdated, such as the backup
        // attachment one, keep the submitted values instead of reloading stored ones.
        model.put("formUpdated", true); 
        return showPage(syncId, form, model);
    }
}
