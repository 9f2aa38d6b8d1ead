/*
 * Wizard step that collects ServiceNow connection settings, reusing the settings page's
 * ServiceNowControllerUtils and validator. Each request binds into a form supplied by the
 * model-attribute method. showPage prepares the shared page model. The "next" action validates,
 * sanitizes and stores the form in the wizard data store before redirecting onward, while
 * "updateForm" only re-renders without validating or saving.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.web.settings.ServiceNowController;
import com.lordeTia.web.settings.ServiceNowControllerUtils;
import com.lordeTia.web.wizard.form.ServiceNowForm;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * Page for the wizard setup to configure the ServiceNow instance
 */
@Controller
public class WizardServiceNowController extends AbstractWizardController {

    private static final String VIEW_NAME = "wizard.serviceNow";
    private final ServiceNowControllerUtils serviceNowControllerUtils;

    public WizardServiceNowController(ServiceNowControllerUtils serviceNowControllerUtils) {
        this.serviceNowControllerUtils = serviceNowControllerUtils;
    }

    /**
     * Supplies the object that request parameters bind into for every handler in this controller.
     */
    @ModelAttribute("serviceNowForm")
    public ServiceNowForm getServiceNowForm() {
        return createServiceNowForm();
    }

    @GetMapping("/wizard/serviceNow")
    public String showPage(@ModelAttribute("serviceNowForm") ServiceNowForm form, Model model) {
        model.addAttribute("pages", getPages());
        model.addAttribute("currentPageName", getCurrentPageName());

        serviceNowControllerUtils.prepareModel(form, model);

        return VIEW_NAME;
    }

    @PostMapping(value = "/wizard/serviceNow", params = {"action=next"})
    public String nextPage(@ModelAttribute("serviceNowForm") ServiceNowForm form,
                           BindingResult bindingResult,
                           Model model) {

        // The validator is picked per form; on errors the same page is re-rendered with the bound
        // form and its errors, and nothing is stored.
        serviceNowValidator.get(form).validate(form, bindingResult);
        if (bindingResult.hasErrors()) {
            return showPage(form, model);
        }

        // Sanitizing before storing means the review page and finish step read the sanitized
        // values.
        serviceNowControllerUtils.beforeSaveSanitization(form);
        getWizardDataStore().setServiceNowForm(form);

        return getRedirectToNextPage();
    }

    @PostMapping(value = "/wizard/serviceNow", params = {"action=updateForm"})
    public String updateForm(@ModelAttribute("serviceNowForm") ServiceNowForm form, Model model) {
        return showPage(form, model);
    }

    @Override
    protected WizardPageFlow.Page getCurrentPage() {
        return WizardPageFlow.Page.SERVICE_NOW;
    }

    /**
     * Looks up the validator registered for the settings page's ServiceNowController, so the
     * wizard and the settings page validate the same way.
     */
    @Override
    protected String getValidatorName() {
        return validatorProvider.getValidatorName(ServiceNowController.class);
    }

}
