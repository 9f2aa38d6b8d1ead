/*
 * Provides the settings step for creating a synchronization of a view, filling in the
 * view-specific hooks of AbstractCreateSynchronizationSettingsController. Delete types and the
 * object type are fixed to views, and field-state preparation goes to the shared view helper. Two
 * extra POST actions redirect: one back to this page with the edited form, the other to the SQL
 * view page of the object selected earlier.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.CreateSynchronizationForm;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttribute;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/synchronization/createView/settings")
@Breadcrumb(key = "breadcrumb.synchronization.create", parent = ListSynchronizationsController.class)
public class CreateSynchronizationSettingsForViewController extends AbstractCreateSynchronizationSettingsController {

    @Override
    protected List<DeleteType> getDeleteTypes(DeleteType currentDeleteType, Long mirrorDbId) {
        // Delete types are always looked up for a view with incremental synchronization; only the
        // current type and mirror database vary.
        return availableDeleteTypes.get(SnowEntityDefinitionType.VIEW, ViewSynchronizationType.INCREMENTAL, currentDeleteType, mirrorDbId);
    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.VIEW;
    }

    @Override
    protected void prepareViewFieldsStates(ModelMap model, SynchronizationSettingsForm settingsForm) {
        prepareViewFieldsStatesForViews(model, settingsForm);
    }


    @PostMapping(params = "action=updateForm")
    public String updateForm(SynchronizationSettingsForm form, RedirectAttributes redirectAttrs) {
        // Flash attributes survive one redirect, so the edited form and a formUpdated marker reach
        // the next GET of this page without the form being resubmitted.
        redirectAttrs.addFlashAttribute("synchronizationSettingsForm", form);
        redirectAttrs.addFlashAttribute("formUpdated", true);

        return "redirect:/synchronization/createView/settings";
    }

    @PostMapping(params = "action=generateSqlView")
    public String generateSqlView(@SessionAttribute(value = "createForm") CreateSynchronizationForm createForm,
                                  SynchronizationSettingsForm settingsForm) {
        // The target comes from the session's createForm selection, not from the posted settings
        // form.
        return "redirect:/synchronization/sqlView/" + createForm.getSelectedObject();
    }
}
