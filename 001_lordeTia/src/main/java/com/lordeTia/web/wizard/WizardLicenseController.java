/*
 * Handles the first wizard page, where the license key is entered. Every request puts the form
 * built by LicenseForm.copy from the stored license form into the model. On next, the form is
 * checked by the validator registered for this controller class and stored. The license data is
 * then read to prefill the ServiceNow form's instance. A LicenseException only logs a warning, and
 * the wizard still redirects to the ServiceNow page.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.licenseManager.api.LicenseData;
import com.lordeTia.licenseManager.api.ServiceNowLicenseData;
import com.lordeTia.licenseManager.verificator.LicenseException;
import com.lordeTia.web.wizard.form.LicenseForm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class WizardLicenseController extends AbstractWizardController {

    private static final Logger logger = LoggerFactory.getLogger(WizardLicenseController.class);

    private static final String VIEW_NAME = "wizard.license";

    @ModelAttribute("licenseForm")
    public LicenseForm getLicenseForm() {
        return LicenseForm.copy(getWizardDataStore().getLicenseForm());
    }

    @GetMapping("/wizard/license")
    public String showPage(ModelMap model) {
        model.addAttribute("pages", getPages());
        model.addAttribute("currentPageName", getCurrentPageName());
        return VIEW_NAME;
    }

    @PostMapping(value = "/wizard/license", params="action=next")
    public String nextPage(@ModelAttribute("licenseForm") LicenseForm form, BindingResult bindingResult) {
        validatorProvider.get(getClass()).validate(form, bindingResult);
        // On validation errors nothing is stored and the page shows again.
        if (bindingResult.hasErrors()) {
            return VIEW_NAME;
        }
        // Stored before the license is read, so a key that cannot be verified is still kept and
        // the wizard goes on.
        getWizardDataStore().setLicenseForm(form);

        try {
            LicenseData licenseData = licenseManager.getLicenseData(form.getLicenseKey());
            // The cast assumes the returned data is ServiceNowLicenseData. Any other type throws
            // ClassCastException, which the catch below does not handle.
            setServiceNowHostname(((ServiceNowLicenseData) licenseData).getServicenowHostname());
        } catch (LicenseException e) {
            logger.warn("Could not verify license => installation wizard cannot populate 'ServiceNow instance' field.");
        }

        return "redirect:/wizard/serviceNow";
    }

    private void setServiceNowHostname(String serviceNowHostname) {
        // Creates the ServiceNow form when none is stored yet, so the prefill has a target.
        if (getWizardDataStore().getServiceNowForm() == null) {
            getWizardDataStore().setServiceNowForm(createServiceNowForm());
        }
        String vendorHostRegex = propertiesAccessor.getProperty("wizard.defaults.serviceNow.vendor.hostRegex");
        String vendorHost = propertiesAccessor.getProperty("wizard.defaults.serviceNow.vendor.host");
        String vendorName = propertiesAccessor.getProperty("wizard.defaults.serviceNow.vendor.name");
        String vendorPassword = propertiesAccessor.getProperty("wizard.defaults.serviceNow.vendor.password");
        // The hostname is lowercased before matching, and matches must cover the whole string;
        // "ACME.Host" is tested as "acme.host". On a match, the configured vendor host and
        // credentials replace the instance, username and password. Otherwise only the instance is
        // set, to the hostname in its original case, even when that hostname is null.
        if (serviceNowHostname != null && serviceNowHostname.toLowerCase().matches(vendorHostRegex)) {
            getWizardDataStore().getServiceNowForm().setInstance(vendorHost);
            getWizardDataStore().getServiceNowForm().setUsername(vendorName);
            getWizardDataStore().getServiceNowForm().setPassword(vendorPassword);
        } else {
            getWizardDataStore().getServiceNowForm().setInstance(serviceNowHostname);
        }
    }

    @Override
    protected WizardPageFlow.Page getCurrentPage() {
        return WizardPageFlow.Page.LICENSE;
    }
}
