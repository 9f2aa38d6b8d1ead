/*
 * Spring MVC controller for the settings page of a table synchronization. It relies on the
 * abstract parent for the page flow and supplies only the table object type, the view name and the
 * updateForm handler.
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
@RequestMapping(value = "/synchronization/{syncId}/settings")
@Breadcrumb(key = "breadcrumb.synchronization.edit.settings", parent = DetailSynchronizationController.class)
public class EditSynchronizationSettingsForTableController extends AbstractEditSynchronizationSettingsController {

    @Override
    protected SnowEntityDefinitionType getSnowObjectType() {
        return SnowEntityDefinitionType.TABLE;
    }

    @Override
    protected String getShowPageViewName() {
        return "synchronizationSettings";
    }

    @PostMapping(params = {"action=updateForm"})
    public String update(@PathVariable Long syncId, @ModelAttribute("synchronizationSettingsForm") SynchronizationSettingsForm form, BindingResult bindingResult, ModelMap model) {
        model.put("formUpdated", true);
        return showPage(syncId, form, model);
    }
}
