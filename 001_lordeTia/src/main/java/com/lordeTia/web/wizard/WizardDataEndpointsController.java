/*
 * Serves the data endpoints page of the wizard, where database endpoints are configured. GET shows
 * the forms, POST with action=next validates them and moves on to the file endpoints page, and
 * POST with action=updateForm re-renders after a change. It narrows the inherited endpoint
 * handling to EndpointType.DATABASE and offers only the database types the stored license allows,
 * grouped for display.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.web.wizard.WizardPageFlow.Page;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.EndpointForms;
import com.lordeTia.web.wizard.form.FormDatabaseType;

import java.util.LinkedHashMap;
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
public class WizardDataEndpointsController extends WizardAbstractEndpointsController {

    private static final String PAGE_URL = "/wizard/dataEndpoints";

    private static final String VIEW_NAME = "wizard.dataEndpoints";

    protected static final String DATA_ENDPOINTS_TYPE_KEY = "dataEndpoints";

    @GetMapping(PAGE_URL)
    public String showPage(@ModelAttribute("endpointForms") EndpointForms forms, ModelMap model) throws JacksonException {
        show(forms, model);
        return VIEW_NAME;
    }

    @PostMapping(value = PAGE_URL, params = "action=next")
    public String nextPage(@ModelAttribute("endpointForms") EndpointForms forms, BindingResult bindingResult, ModelMap model)
        throws JacksonException {
        return nextPage(forms, bindingResult, model, VIEW_NAME, Page.FILE_ENDPOINTS.getUrl());
    }

    @PostMapping(value = PAGE_URL, params = "action=updateForm")
    public String updateForm(@ModelAttribute("endpointForm") EndpointForms forms, ModelMap model) throws JacksonException {
        update(forms, model);
        return VIEW_NAME;
    }

    @Override
    public List<FormDatabaseType> getAvailableEndpoints(EndpointForm form, boolean setWarningMessage) {
        // Stays null when no license form has been saved yet, and the null key is still passed to
        // the license service.
        var licenseKey = (String) null;
        if (getWizardDataStore().getLicenseForm() != null) {
            licenseKey = getWizardDataStore().getLicenseForm().getLicenseKey();
        }
        LicenseType licenseType = licenseService.getLicenseType(licenseKey);
        // Uses the license key entered in the wizard's own data. Only the types that
        // FormDatabaseType lists as databases are kept, so any other kind returned by the support
        // helper is dropped.
        return support.getAvailableDatabases(licenseType, List.of(form), setWarningMessage, databaseInfoProvider)
            .stream()
            .filter(databaseType -> FormDatabaseType.getDatabases().contains(databaseType))
            .toList();
    }

    @Override
    public Map<String, Set<String>> getGroups() {
        // LinkedHashMap keeps insertion order, so the evaluation group is shown before the
        // relational one. Each group holds the enum names of its types.
        Map<String, Set<String>> groups = new LinkedHashMap<>();
        groups.put("Evaluation Only", FormDatabaseType.DB_EVALUATION_ONLY_STORAGE.stream()
            .map(Enum::name).collect(Collectors.toSet()));
        groups.put("Relational databases", FormDatabaseType.DB_STORAGE.stream()
            .map(Enum::name).collect(Collectors.toSet()));
        return groups;
    }

    @Override
    public String getEndpointTypeKey() {
        return DATA_ENDPOINTS_TYPE_KEY;
    }

    @Override
    public EndpointType getEndpointType() {
        return EndpointType.DATABASE;
    }

    @Override
    protected Page getCurrentPage() {
        return Page.DATA_ENDPOINTS;
    }

    /**
     * Published as a model attribute for every request this controller handles, so the back link
     * points to the ServiceNow page.
     */
    @Override
    @ModelAttribute("backLinkUrl")
    public String backLinkUrl() {
        return Page.SERVICE_NOW.getUrl();
    }

}
