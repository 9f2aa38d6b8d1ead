/*
 * Serves the wizard page where file-system endpoints are configured, handing showing, moving on
 * and form updates to the inherited endpoint controller and supplying only what differs for file
 * storage. The inherited code calls back into the overrides here for the database types to offer,
 * how they are grouped, the endpoint type key and type, and the current page. The offered types
 * are those the license allows, narrowed to file-system databases. Moving on leads to the
 * notifications page, and the back link depends on whether the active license supports only
 * backup.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.EndpointForms;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

import tools.jackson.core.JacksonException;

@Controller
public class WizardFileEndpointsController extends WizardAbstractEndpointsController {
    private static final String PAGE_URL = "/wizard/fileEndpoints";
    private static final String VIEW_NAME = "wizard.fileEndpoints";
    protected static final String FILE_ENDPOINTS_TYPE_KEY = "fileEndpoints";

    /**
     * Renders the page after the inherited show method has filled the model from the bound
     * endpoint forms.
     */
    @GetMapping(PAGE_URL)
    public String showPage(@ModelAttribute("endpointForms") EndpointForms forms, ModelMap model) throws JacksonException {
        show(forms, model);
        return VIEW_NAME;
    }

    /**
     * Hands this page's view name, for re-rendering, and the notifications URL, as the next
     * target, to the inherited nextPage.
     */
    @PostMapping(value = PAGE_URL, params="action=next")
    public String nextPage(@ModelAttribute("endpointForms") EndpointForms forms, BindingResult bindingResult, ModelMap model) throws JacksonException {
        return nextPage(forms, bindingResult, model, VIEW_NAME, WizardPageFlow.Page.NOTIFICATIONS.getUrl());
    }

    /**
     * Handles the updateForm action by re-rendering this same view after the inherited update, so
     * the wizard does not advance.
     */
    @PostMapping(value = PAGE_URL, params = "action=updateForm")
    public String updateForm(@ModelAttribute("endpointForm") EndpointForms forms, ModelMap model) throws JacksonException {
        update(forms, model);
        return VIEW_NAME;
    }

    @Override
    public List<FormDatabaseType> getAvailableEndpoints(EndpointForm form, boolean setWarningMessage) {
        // Stays null while the wizard holds no license form, and that null is what getLicenseType
        // receives.
        String licenseKey = null;
        if (getWizardDataStore().getLicenseForm() != null) {
            licenseKey = getWizardDataStore().getLicenseForm().getLicenseKey();
        }
        LicenseType licenseType = licenseService.getLicenseType(licenseKey);
        // The support call lists the databases the license permits for this one form. The filter
        // keeps only members of getFileSystemDatabases, in the order given, so a permitted
        // non-file database is never offered here.
        return support.getAvailableDatabases(licenseType, List.of(form), setWarningMessage, databaseInfoProvider).stream()
                .filter(databaseType -> FormDatabaseType.getFileSystemDatabases().contains(databaseType))
                .toList();
    }

    @Override
    public Map<String, Set<String>> getGroups() {
        // Map.of gives an unmodifiable map with no set order. The keys are the group labels and
        // the values are enum constant names, such as each LOCAL_STORAGE member's name under
        // "Local".
        return Map.of(
                "Local", FormDatabaseType.LOCAL_STORAGE.stream().map(Enum::name).collect(Collectors.toSet()),
                "Cloud Storage", FormDatabaseType.CLOUD_STORAGE.stream().map(Enum::name).collect(Collectors.toSet()));
    }

    @Override
    public String getEndpointTypeKey() {
        return FILE_ENDPOINTS_TYPE_KEY;
    }

    @Override
    public EndpointType getEndpointType() {
        return EndpointType.FILE_SYSTEM;
    }

    @Override
    protected WizardPageFlow.Page getCurrentPage() {
        return WizardPageFlow.Page.FILE_ENDPOINTS;
    }

    @ModelAttribute("backLinkUrl")
    @Override
    public String backLinkUrl() {
        // Backup-only licenses skip the data endpoints page, so back leads to ServiceNow. The key
        // here is the license service's active key, not the wizard's license form used in
        // getAvailableEndpoints.
        if (productAccess.supportsOnlyBackup(licenseService.getActiveLicenseKey())) {
            return WizardPageFlow.Page.SERVICE_NOW.getUrl();
        } else {
            return WizardPageFlow.Page.DATA_ENDPOINTS.getUrl();
        }
    }
}
