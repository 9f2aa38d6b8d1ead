/*
 * Handles the scheduler step that ends the bulk creation wizard. It reads the bulk create form and
 * bulk settings form that earlier steps left in the session. From them it builds the scheduler
 * model for the single entity type chosen in the create form. A valid POST passes all three forms
 * to the async process service and redirects to the synchronization list. The updateForm action
 * sends the scheduler form back to the GET page through a flash attribute.
 */
package com.lordeTia.web.synchronization;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.async.AsyncProcessService;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.synchronization.controllerSupport.page.BulkSyncSettingsPage;
import com.lordeTia.web.synchronization.form.BulkCreateForm;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import java.util.Collections;
import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/synchronization/create/scheduler/bulk")
@Breadcrumb(
        key = "breadcrumb.synchronization.createBulk",
        parent = CreateSynchronizationController.class
)
public class CreateBulkSynchronizationSchedulerController extends AbstractSynchronizationSchedulerController {

    @Autowired
    private AsyncProcessService asyncProcessService;

    /**
     * Expects both bulkCreateForm and bulkSettingsForm in the session. The create form's entity
     * type becomes a one-element set, and the settings form supplies the synchronization type.
     */
    public void initModel(ModelMap model, SchedulersForm schedulersForm) {
        model.addAttribute("viewType", "createView");
        model.addAttribute("synchronizationName", getSessionAttr("synchronizationName"));
        BulkCreateForm createForm = (BulkCreateForm) getSessionAttr("bulkCreateForm");
        BulkSynchronizationSettingsForm settingsForm = (BulkSynchronizationSettingsForm) getSessionAttr("bulkSettingsForm");
        initBackButtonUrl(model);
        HashSet<SnowEntityDefinitionType> types = new HashSet<>(Collections.singletonList(createForm.getEntityType()));
        initFormData(model, types, settingsForm.getSynchronizationType(), schedulersForm);
        model.addAttribute("isBulk", true);
    }

    /**
     * The back link points to the settings page for the chosen entity type, or to # when the
     * session has no bulk form or the form lacks an entity type.
     */
    public void initBackButtonUrl(ModelMap model) {
        BulkCreateForm form = (BulkCreateForm) getSessionAttr("bulkCreateForm");
        String url = "#";
        if (form != null && form.getEntityType() != null) {
            url = BulkSyncSettingsPage.urlFromSnowDefinitionType(form.getEntityType());

        }
        model.addAttribute("backUrl", url);
    }

    @GetMapping
    public String showPage(@ModelAttribute("schedulersForm") SchedulersForm form, ModelMap model) {
        initModel(model, form);
        initSchedulerValidator(model);
        return "scheduler";
    }

    @PostMapping(params = "action=updateForm")
    public String updateForm(
            @ModelAttribute("schedulersForm") SchedulersForm form,
            BindingResult bindingResult,
            ModelMap model,
            final RedirectAttributes redirectAttrs
    ) {
        // A flash attribute keeps the submitted scheduler form across the redirect without storing
        // it as a session attribute.
        redirectAttrs.addFlashAttribute("schedulersForm", form);
        return "redirect:/synchronization/create/scheduler/bulk";
    }

    @PostMapping
    public String save(SchedulersForm schedulersForm, BindingResult bindingResult, ModelMap model) {
        // The model is built before validation, so an error re-render already has everything the
        // template needs.
        initModel(model, schedulersForm);
        validate(bindingResult, schedulersForm);

        if (bindingResult.hasErrors()) {
            model.addAttribute("schedulerForm", schedulersForm);
            initSchedulerValidator(model);
            return "scheduler";
        }
        BulkCreateForm bulkCreateForm = (BulkCreateForm) getSessionAttr("bulkCreateForm");
        BulkSynchronizationSettingsForm bulkSettingsForm = (BulkSynchronizationSettingsForm) getSessionAttr("bulkSettingsForm");

        // Creation is handed to the async process service together with all three forms.
        asyncProcessService.createSynchronizationSettings(bulkCreateForm, bulkSettingsForm, schedulersForm);
        return "redirect:/synchronization";
    }

    /**
     * Returns the prefix of the validator names used for this create flow.
     */
    @Override
    public String getValidatorNamePrefix() {
        return "createSchedulersForm";
    }

    @Override
    public String getAdditionalSchedulerFormValidatorNamePrefix() {
        return "createSchedulerAdditionalForm";
    }
}
