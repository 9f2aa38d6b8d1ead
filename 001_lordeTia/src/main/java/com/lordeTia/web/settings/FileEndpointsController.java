/*
 * Serves the settings page for file-system endpoints. Request handling and persistence come from
 * AbstractEndpointsController through show, update and save. This class supplies the page URL, the
 * view name, the endpoint type and key, the grouping of storage types and the filtering of allowed
 * endpoint types. The three handlers share one URL, and the POSTs are told apart by their action
 * parameter.
 */
package com.lordeTia.web.settings;

import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.EndpointForms;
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
@Breadcrumb(url = "/settings/fileEndpoints", key = "breadcrumb.settings.fileEndpoints", parent = SettingsController.class)
public class FileEndpointsController extends AbstractEndpointsController {
    private static final String PAGE_URL = "/settings/fileEndpoints";

    private static final String VIEW_NAME = "settings.fileEndpoints";

    @GetMapping(PAGE_URL)
    public String showPage(@ModelAttribute("endpointForms") EndpointForms endpointForms, ModelMap model) throws JacksonException {
        show(model, endpointForms);
        return VIEW_NAME;
    }

    @PostMapping(value = PAGE_URL, params = "action=updateForm")
    public String updateForm(@ModelAttribute("endpointForms") EndpointForms endpointForms, ModelMap model) throws JacksonException {
        update(model, endpointForms);
        return VIEW_NAME;
    }

    @PostMapping(value = PAGE_URL, params = "action=save")
    public String savePage(@ModelAttribute("endpointForms") EndpointForms endpointForms, BindingResult bindingResult, ModelMap model) throws JacksonException {
        return save(endpointForms, bindingResult, model);
    }


    @Override
    public List<FormDatabaseType> getAvailableEndpoints(EndpointForms endpointForms, boolean setWarningMessage) {
        var licenseType = licenseService.getActiveLicenseType();
        return support.getAvailableDatabases(licenseType, endpointForms.getEndpointFormList(), setWarningMessage, databaseInfoProvider)
                .stream()
                .filter(databaseType -> FormDatabaseType.getFileSystemDatabases().contains(databaseType))
                .toList();
    }

    @Override
    public Map<String, Set<String>> getGroups() {
        // Group labels map to sets of enum names, rebuilt on each call. Map.of yields an immutable
        // map with no defined iteration order.
        return Map.of(
                "Local", FormDatabaseType.LOCAL_STORAGE.stream().map(Enum::name).collect(Collectors.toSet()),
                "Cloud Storage", FormDatabaseType.CLOUD_STORAGE.stream().map(Enum::name).collect(Collectors.toSet())
        );
    }

    @Override
    public String getEndpointTypeKey() {
        return "fileEndpoints";
    }

    @Override
    public EndpointType getEndpointType() {
        return EndpointType.FILE_SYSTEM;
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
