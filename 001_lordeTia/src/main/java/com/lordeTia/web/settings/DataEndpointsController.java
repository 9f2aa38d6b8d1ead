/*
 * Settings page for database endpoints, built on AbstractEndpointsController. Three handlers share
 * one URL. GET calls show, and a POST with action=updateForm calls update and shows the page
 * again. A POST with action=save delegates to save, which chooses the resulting view itself. The
 * overrides supply the values the base class works with: available database types, display groups,
 * the key "dataEndpoints", EndpointType.DATABASE, the view name and the page URL.
 */
package com.lordeTia.web.settings;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.EndpointForms;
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
@Breadcrumb(
        url = "/settings/dataEndpoints",
        key = "breadcrumb.settings.dataEndpoints",
        parent = SettingsController.class)
public class DataEndpointsController extends AbstractEndpointsController {

    private static final String PAGE_URL = "/settings/dataEndpoints";
    private static final String VIEW_NAME = "settings.dataEndpoints";

    @GetMapping(PAGE_URL)
    public String showPage(@ModelAttribute("endpointForms") EndpointForms forms, ModelMap model) throws JacksonException {
        show(model, forms);
        return VIEW_NAME;
    }

    /**
     * The action parameter selects among the POST handlers on the same URL, so a form must send
     * action=updateForm or action=save.
     */
    @PostMapping(value = PAGE_URL, params = "action=updateForm")
    public String updateForm(@ModelAttribute("endpointForms") EndpointForms forms, ModelMap model) throws JacksonException {
        update(model, forms);
        return VIEW_NAME;
    }

    @PostMapping(value = PAGE_URL, params = "action=save")
    public String savePage(@ModelAttribute("endpointForms") EndpointForms forms,
                           BindingResult bindingResult,
                           ModelMap model) throws JacksonException {
        return save(forms, bindingResult, model);
    }

    @Override
    public List<FormDatabaseType> getAvailableEndpoints(EndpointForms forms, boolean setWarningMessage) {
        // The available types depend on the active license type, the endpoint forms already
        // present and the warning flag. The result keeps only types contained in
        // FormDatabaseType.getDatabases().
        LicenseType licenseType = licenseService.getActiveLicenseType();
        return support.getAvailableDatabases(licenseType, forms.getEndpointFormList(), setWarningMessage, databaseInfoProvider)
                .stream()
                .filter(databaseType -> FormDatabaseType.getDatabases().contains(databaseType))
                .toList();
    }

    @Override
    public Map<String, Set<String>> getGroups() {
        // LinkedHashMap keeps "Evaluation Only" ahead of "Relational databases" as inserted. Each
        // group holds enum constant names collected into a set, so their order inside a group is
        // not fixed.
        Map<String, Set<String>> groups = new LinkedHashMap<>();
        groups.put(
                "Evaluation Only",
                FormDatabaseType.DB_EVALUATION_ONLY_STORAGE.stream().map(Enum::name).collect(Collectors.toSet())
        );
        groups.put(
                "Relational databases",
                FormDatabaseType.DB_STORAGE.stream().map(Enum::name).collect(Collectors.toSet())
        );

        return groups;
    }

    @Override
    public String getEndpointTypeKey() {
        // This key and the endpoint type below tell the shared base logic which kind of endpoints
        // this page manages.
        return "dataEndpoints";
    }

    @Override
    public EndpointType getEndpointType() {
        return EndpointType.DATABASE;
    }

    @Override
    public String getViewName() {
        return VIEW_NAME;
    }

    @Override
    public String getPageUrl() {
        return PAGE_URL;
    }

}
