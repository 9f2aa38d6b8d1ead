/*
 * Base for wizard pages that edit endpoint forms of one EndpointType, all kept in the single
 * EndpointForms list of the session's WizardDataStore. getEndpointForms seeds that list with a
 * default form for the subclass's type and exposes only the forms of that type. show, nextPage and
 * update each pick a client validator per form; nextPage and update then post-process the forms or
 * fill the model the view needs. prepareModel gathers the option lists, JSON-encoded defaults and
 * license data, and calls the subclass hooks getAvailableEndpoints, getGroups, getEndpointTypeKey
 * and getEndpointType.
 */
package com.lordeTia.web.wizard;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.database.DatabaseInfoProvider;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeAuthenticationChoice;
import com.lordeTia.database.jdbc.driver.snowflake.SnowflakeTableType;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer.LogBaseDirPathSanitizer;
import com.lordeTia.util.jackson.ObjectMapperFactory;
import com.lordeTia.util.spring.validation.ValidatorUtils;
import com.lordeTia.web.settings.AbstractEndpointsController.Support;
import com.lordeTia.web.wizard.WizardPageFlow.Page;
import com.lordeTia.web.wizard.form.AzureAuthenticationChoice;
import com.lordeTia.web.wizard.form.EndpointForm;
import com.lordeTia.web.wizard.form.EndpointForms;
import com.lordeTia.web.wizard.form.FormDatabaseType;
import com.lordeTia.web.wizard.form.OracleConnectionChoice;
import com.lordeTia.web.wizard.form.S3AuthenticationChoice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.ModelAttribute;

import software.amazon.awssdk.regions.Region;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

public abstract class WizardAbstractEndpointsController extends AbstractWizardController {

    @Autowired
    protected DatabaseInfoProvider databaseInfoProvider;

    @Autowired
    protected LicenseService licenseService;

    @Autowired
    private MessageSourceAccessor messages;

    /**
     * Used in prepareModel to list drivers by database type, and by subclasses to list the
     * databases a license allows.
     */
    protected final Support support = new Support();

    /**
     * Runs before each handler. If the stored list has no form of this controller's type, a
     * default form is appended to the session's own list, so it persists across requests. The
     * returned EndpointForms holds only the forms of this type, and request values are bound onto
     * it for handler arguments that use the same attribute name.
     */
    @ModelAttribute("endpointForms")
    public EndpointForms getEndpointForms() {

        EndpointForms endpointForms = getWizardDataStore().getEndpointForms();
        if (endpointFormForTypeNotExists(endpointForms)) {
            endpointForms.getEndpointFormList().add(prepareEndpointForm());
        }
        return getEndpointFormListByType(endpointForms);
    }

    public void show(EndpointForms forms, ModelMap model) throws JacksonException {
        EndpointForms formsByType = getEndpointFormListByType(forms);
        // Each call overwrites CLIENT_VALIDATOR, so with several forms the model ends up holding
        // the validator of the last one.
        formsByType.getEndpointFormList().forEach(endpointForm -> overrideValidator(model, endpointForm));
        prepareModel(model, formsByType);
    }

    /**
     * On any binding or validation error, the same view is rendered again with a freshly prepared
     * model. Only when every form passes are the forms post-processed and the browser redirected
     * to the URL the subclass passes in.
     */
    public String nextPage(EndpointForms forms, BindingResult bindingResult, ModelMap model, String viewName, String nextPage)
        throws JacksonException {

        validateForms(forms, bindingResult, model);

        if (bindingResult.hasErrors()) {
            prepareModel(model, forms);
            return viewName;
        } else {
            postProcessForms(forms);
        }

        return "redirect:" + nextPage;
    }

    private boolean endpointFormForTypeNotExists(EndpointForms endpointForms) {
        // True when no form carries this controller's EndpointType, for example a list that holds
        // only FILE_SYSTEM forms, seen from a DATABASE page.
        return endpointForms.getEndpointFormList().stream()
            .noneMatch(endpointForm -> getEndpointType().equals(endpointForm.getEndpointType()));
    }

    private EndpointForm prepareEndpointForm() {
        EndpointForm endpointForm = new EndpointForm();
        endpointForm.setEndpointType(getEndpointType());
        setDefaultValuesToForm(endpointForm);
        return endpointForm;
    }

    private void setDefaultValuesToForm(EndpointForm endpointForm) {
        // File system endpoints get the embedded file defaults, which also need the message
        // source. Every other type gets the embedded database defaults.
        if (EndpointType.FILE_SYSTEM.equals(getEndpointType())) {
            endpointForm.useEmbeddedFileEndpoint(propertiesAccessor, messages);
        } else {
            endpointForm.useEmbedded(propertiesAccessor);
        }
    }

    private void validateForms(EndpointForms forms, BindingResult bindingResult, ModelMap model) {
        for (int i = 0; i < forms.getEndpointFormList().size(); i++) {
            EndpointForm endpointForm = forms.getEndpointFormList().get(i);
            Validator validator = overrideValidator(model, endpointForm);
            // The indexed path attaches errors to the nested form. A failure in the second form,
            // for example, is reported under endpointFormList[1], so the view can show it beside
            // that form.
            ValidatorUtils.validateNestedForm(validator, endpointForm, bindingResult, "endpointFormList[" + i + "]");
        }
    }

    private Validator overrideValidator(ModelMap model, EndpointForm form) {
        // The validator depends on both the selected database type and whether a proxy is enabled,
        // so it is chosen per form.
        Validator validator = databaseValidator.get(form.getType(), form.isProxyEnabled());
        // replace any client validator already present in the model
        model.remove("CLIENT_VALIDATOR");
        model.addAttribute("CLIENT_VALIDATOR", validator);
        return validator;
    }

    private void postProcessForms(@ModelAttribute("endpointForms") EndpointForms forms) {

        // Null entries are skipped, and only Oracle forms are touched. A SID choice clears the
        // service name, and any other choice, including none, clears the SID.
        forms.getEndpointFormList().stream()
            .filter(Objects::nonNull)
            .filter(endpointForm -> FormDatabaseType.ORACLE.equals(endpointForm.getType()))
            .forEach(endpointForm -> {
                if (OracleConnectionChoice.SID.equals(endpointForm.getOracleConnectionChoice())) {
                    endpointForm.setService(null);
                } else {
                    endpointForm.setSid(null);
                }
            });

        // Each non-null form that has a type is labelled with the localized name of that type.
        // Forms without a type keep their current alias.
        forms.getEndpointFormList()
            .forEach(endpointForm -> {
                if (endpointForm != null) {
                    postProcessOracleEndpoint(endpointForm);
                    if (endpointForm.getType() != null) {
                        endpointForm.setEndpointAlias(messages.getMessage(endpointForm.getType().getLabelKey()));
                    }

                }
            });
    }

    /**
     * Clears the unused Oracle connection field: the service when SID is chosen, otherwise the
     * SID. Forms of other types are left unchanged.
     */
    private void postProcessOracleEndpoint(EndpointForm endpointForm) {
        if (FormDatabaseType.ORACLE.equals(endpointForm.getType())) {
            if (OracleConnectionChoice.SID.equals(endpointForm.getOracleConnectionChoice())) {
                endpointForm.setService(null);
            } else {
                endpointForm.setSid(null);
            }
        }
    }

    /**
     * Re-renders after a form change without validating. Validators are refreshed, Oracle fields
     * and aliases are post-processed, and the model is rebuilt from the forms as posted.
     */
    public void update(EndpointForms forms, ModelMap model) throws JacksonException {
        forms.getEndpointFormList().forEach(endpointForm -> overrideValidator(model, endpointForm));
        postProcessForms(forms);
        prepareModel(model, forms);
    }

    public abstract List<FormDatabaseType> getAvailableEndpoints(EndpointForm form, boolean setWarningMessage);

    public abstract Map<String, Set<String>> getGroups();

    public abstract String getEndpointTypeKey();

    public abstract EndpointType getEndpointType();

    public abstract String backLinkUrl();

    @Override
    protected abstract Page getCurrentPage();

    private EndpointForms getEndpointFormListByType(EndpointForms forms) {
        List<EndpointForm> formsByType = forms.getEndpointFormList().stream()
            .filter(endpointForm -> getEndpointType().equals(endpointForm.getEndpointType()))
            .collect(Collectors.toCollection(ArrayList::new));
        return new EndpointForms(formsByType);
    }

    /**
     * Lookup tables for the view are written as JSON strings, while enum option arrays and the
     * region list go in as objects. A JacksonException from any of the writes propagates to the
     * calling handler.
     */
    private void prepareModel(ModelMap model, EndpointForms forms) throws JacksonException {

        ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();

        // Copied into a new list before sorting, so the regions are offered in order of id and the
        // SDK's list is left as it is.
        List<Region> regions = new ArrayList<>(Region.regions());
        regions.sort(Comparator.comparing(Region::id));

        model.addAttribute("pages", getPages());
        model.addAttribute("currentPageName", getCurrentPageName());
        model.addAttribute("oracleConnectionChoices", OracleConnectionChoice.values());
        model.addAttribute("s3AuthenticationChoices", S3AuthenticationChoice.values());
        model.addAttribute("azureAuthenticationChoices", AzureAuthenticationChoice.azureAuthenticationChoices());
        model.addAttribute("fabricAuthenticationChoices", AzureAuthenticationChoice.fabricAuthenticationChoices());
        model.addAttribute("snowflakeAuthenticationChoices", SnowflakeAuthenticationChoice.values());
        model.addAttribute("snowflakeTableTypes", SnowflakeTableType.values());
        model.addAttribute("availableAwsRegions", regions);
        model.addAttribute("defaultPorts", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultPorts()));
        model.addAttribute("defaultServices", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultServices()));
        model.addAttribute("defaultSchemas", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultSchemas()));
        model.addAttribute("defaultInstances", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultInstances()));
        model.addAttribute("defaultPrivateKeyPaths", objectMapper.writeValueAsString(databaseInfoProvider.getDefaultPrivateKeyPaths()));
        // Read as a Boolean, and true when the property is absent.
        model.addAttribute("defaultQuoteIdentifiers", propertiesAccessor.getProperty("mirror.defaults.quote.identifiers", Boolean.class, Boolean.TRUE));
        model.addAttribute("defaultSslOn", objectMapper.writeValueAsString(FormDatabaseType.getDatabasesWithSslAlwaysOn()));
        model.addAttribute("defaultLocalDir", objectMapper.writeValueAsString(defaultLocalDir()));
        model.addAttribute("defaultLakehouseDir", objectMapper.writeValueAsString(defaultLakehouseDir()));
        model.put("databaseDriversByType", objectMapper.writeValueAsString(support.getDatabaseDriversByType()));
        model.put("availableDatabaseDrivers", DatabaseDriver.values());

        // Each form replaces availableEndpoints, so the attribute holds the list computed for the
        // last form. It is not set at all when the form list is empty.
        forms.getEndpointFormList().forEach(form -> model.addAttribute("availableEndpoints", getAvailableEndpoints(form, true)));
        model.addAttribute("groups", getGroups());
        // Filtered by type again, so the view sees only this page's forms even when the caller
        // passed the unfiltered list.
        model.addAttribute("endpointFormList", getEndpointFormListByType(forms).getEndpointFormList());
        model.addAttribute("endpointType", getEndpointTypeKey());
        model.addAttribute("license", licenseService.getActiveLicenseType());
    }

    /**
     * Map.of rejects null values, so a directory that is unset or sanitized to null becomes an
     * empty string.
     */
    private Map<FormDatabaseType, String> defaultLocalDir() {
        return Map.of(FormDatabaseType.LOCAL,
            Objects.requireNonNullElse(new LogBaseDirPathSanitizer().sanitize(propertiesAccessor.getProperty("mirror.local.directory")), ""));
    }

    /**
     * Applies the same null-to-empty rule to both Fabric targets, each read from its own property.
     */
    private Map<FormDatabaseType, String> defaultLakehouseDir() {
        return Map.of(FormDatabaseType.FABRIC_WAREHOUSE,
            Objects.requireNonNullElse(propertiesAccessor.getProperty("mirror.fabric_warehouse.lakehouseDir"), ""),
            FormDatabaseType.FABRIC_STORAGE,
            Objects.requireNonNullElse(propertiesAccessor.getProperty("mirror.azure_storage.lakehouseDir"), ""));
    }

}
