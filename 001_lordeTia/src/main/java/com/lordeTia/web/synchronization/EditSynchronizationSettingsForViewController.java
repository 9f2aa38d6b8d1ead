/*
 * Spring MVC controller for the settings page of a view synchronization. It overrides parent hooks
 * so that the delete types offered are those for incremental view synchronization. It also
 * prepares the view-specific field states and fills the form with the view's master table and
 * synchronization type. Unlike the table and backup controllers, updateForm answers with a
 * redirect and carries the form in flash attributes, so the following GET to viewSettings renders
 * it.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/synchronization/{syncId}/viewSettings")
@Breadcrumb(key = "breadcrumb.synchronization.edit.settings", parent = DetailSynchronizationController.class)
public class EditSynchronizationSettingsForViewController extends AbstractEditSynchronizationSettingsController {

    @Override
    protected List<DeleteType> getDeleteTypes(DeleteType currentDeleteType, Long mirrorDbId) {
        // Delete types are always looked up for INCREMENTAL, whatever synchronization type the
        // view or the form holds.
        return availableDeleteTypes.get(getSnowObjectType(), ViewSynchronizationType.INCREMENTAL, currentDeleteType, mirrorDbId);
    }

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.VIEW;
    }

    @Override
    protected String getShowPageViewName() {
        return "synchronizationSettings";
    }

    @Override
    protected void prepareViewFieldsStates(ModelMap model, SynchronizationSettingsForm settingsForm) {
        prepareViewFieldsStatesForViews(model, settingsForm);
    }

    @Override
    protected void populateTypeSpecificFieldsOfSettingsForm(SynchronizationSettingsForm form, ModelMap model, SynchronizationEntity sync) {
        // After an updateForm round trip the entity values are skipped, so the master table and
        // type submitted by the user are not overwritten. The cast throws ClassCastException if
        // the object is not a view entity.
        if (!isFormUpdated(model)) {
            SnowViewEntity snowView = (SnowViewEntity) sync.getSnowObject();

            form.setMasterTable(snowView.getMasterTable());
            form.setSynchronizationType(snowView.getSynchronizationType());
        }
    }

    @PostMapping(params = {"action=updateForm"})
    public String updateForm(@PathVariable Long syncId, SynchronizationSettingsForm form, RedirectAttributes redirectAttrs) {
        redirectAttrs.addFlashAttribute("synchronizationSettingsForm", form);
        redirectAttrs.addFlashAttribute("formUpdated", true);
        return "redirect:/synchronization/" + syncId + "/viewSettings";
    }
}
