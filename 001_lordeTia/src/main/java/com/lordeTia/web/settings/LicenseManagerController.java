/*
 * Serves the license settings pages: a summary of the active license and an activation form for
 * entering a new key. showPage builds the summary on each request from LicenseService, Features
 * and ProductAccess: validity dates, included and missing products and features, and size and
 * count limits. activateLicense runs form validation first, then validateLicense, which passes the
 * key to verifyLicenseAndStoreIfNew and brings feature properties in line with the resulting
 * license type. prepareModelWithValidationErrors is shared by both paths and turns a failed
 * validation result into readable messages and CSS class flags for the view. Any successful
 * activation ends in a redirect back to the summary page.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.domain.database.EndpointType;
import com.lordeTia.licenseManager.api.LicenseData;
import com.lordeTia.licenseManager.api.LicenseType;
import com.lordeTia.licenseManager.api.ServiceNowLicenseData;
import com.lordeTia.licenseManager.verificator.LicenseAttributeError;
import com.lordeTia.licenseManager.verificator.LicenseAttributeErrorType;
import com.lordeTia.licenseManager.verificator.LicenseValidationResult;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.features.EndpointCount;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.features.Features;
import com.lordeTia.service.features.NodeCount;
import com.lordeTia.service.features.ProductAccess;
import com.lordeTia.service.license.LicenseService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.context.BaseUrlProvider;
import com.lordeTia.util.lang.Pair;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.wizard.form.LicenseForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/license")
@Breadcrumb(url = "/settings/license", key = "breadcrumb.settings.license", parent = SettingsController.class)
public class LicenseManagerController extends ValidationControllerSupport {

    /**
     * Tile or view name of the license summary page; VIEW_ACTIVATE below is the name of the key
     * entry form.
     */
    public static final String VIEW = "settings.license";
    public static final String VIEW_ACTIVATE = "settings.license.activate";

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private Features features;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Autowired
    private BaseUrlProvider baseUrlProvider;

    @Autowired
    private PropertyChangeHandler propertyChangeHandler;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private ProductAccess productAccess;

    @Autowired
    private MessageSourceAccessor messageSourceAccessor;

    @GetMapping
    public String showPage(ModelMap model) {
        // The active license can be null, so the validity dates are only added when a license
        // exists; the view has to cope with a null license attribute.
        LicenseData license = licenseService.getActiveLicenseData();
        model.addAttribute("license", license);

        if (license != null) {
            // getActiveFrom and getActiveTo are passed to Date(long), so they are read as
            // milliseconds since the epoch.
            model.addAttribute("licenseActiveFromDate", new Date(license.getActiveFrom()));
            model.addAttribute("licenseActiveToDate", new Date(license.getActiveTo()));
        }

        // Each pair holds whether the product is supported and its display name; the two raw Pair
        // constructions carry the same Boolean and String values as the first.
        List<Pair<Boolean, String>> products = List.of(new Pair<>(productAccess.supportsReplica(), "Replica"),
                new Pair(productAccess.supportsArchive(), "Archive"),
                new Pair(productAccess.supportsBackup(), "Backup"));

        // Splits the products by their flag into two comma-joined strings; for example, with only
        // Replica and Backup supported the view gets "Replica, Backup" and "Archive". An empty
        // side becomes an empty string.
        List<String> productsIncluded = products.stream().filter(Pair::a).map(Pair::b).toList();
        List<String> productsNotIncluded = products.stream().filter(it -> !it.a()).map(Pair::b).toList();
        model.addAttribute("productsIncluded", String.join(", ", productsIncluded));
        model.addAttribute("productsNotIncluded", String.join(", ", productsNotIncluded));

        // Each checked feature is mapped to its localized label, looked up under
        // "lordeTia.features." plus the enum name, paired with whether the current license
        // supports it.
        List<Pair<String, Boolean>> featuresCheck = Stream.of(Feature.CONSISTENCY_CHECK, Feature.PERFORMANCE_API, Feature.ATTACHMENTS,
                        Feature.HA_CLUSTER, Feature.INDEX_REPLICATION, Feature.DIFFERENTIAL_SYNCHRONIZATION)
                .map(it -> new Pair<>(messageSourceAccessor.getMessage("lordeTia.features." + it.name()), features.isSupported(it))).toList();

        // Sorting applies to the localized labels, so the listed order follows the label text in
        // the current locale, not the enum order.
        model.addAttribute("featuresIncluded", String.join(", ", featuresCheck.stream().filter(Pair::b).map(Pair::a).sorted().toList()));
        model.addAttribute("featuresNotIncluded", String.join(", ", featuresCheck.stream().filter(Predicate.not(Pair::b)).map(Pair::a).sorted().toList()));

        // Table size limit shown as the raw property string, or "Unlimited".
        model.addAttribute("tableSizeLimit", getTableSizeLimit());

        Integer nodeCount = new NodeCount(features, licenseService.getActiveLicenseType()).getValue();
        // A count of 0 is shown as "Unlimited"; any other value is shown as the number.
        model.addAttribute("maxNodeCount", nodeCount == 0 ? "Unlimited" : nodeCount);

        // A separate EndpointCount is built for each endpoint type, each from the currently active
        // license type.
        int mirrorDatabaseCount = new EndpointCount(features, licenseService.getActiveLicenseType()).allowedEndpointCount(EndpointType.DATABASE);
        model.addAttribute("maxMirrorDatabaseCount", mirrorDatabaseCount == 0 ? "Unlimited" : mirrorDatabaseCount);

        int fileSystemCount = new EndpointCount(features, licenseService.getActiveLicenseType()).allowedEndpointCount(EndpointType.FILE_SYSTEM);
        model.addAttribute("maxFileSystemCount", fileSystemCount == 0 ? "Unlimited" : fileSystemCount);

        LicenseValidationResult validationResult = licenseService.getActiveLicenseValidationResult();
        // Messages are only built for a result that exists and is invalid.
        // prepareModelWithValidationErrors also overwrites the license and date attributes set
        // above with the data held in the result.
        if (validationResult != null && !validationResult.isValid()) {
            prepareModelWithValidationErrors(model, licenseService.getActiveLicenseValidationResult());
        }

        return LicenseManagerController.VIEW;
    }

    /**
     * The property value is handled as text: null or "0" gives "Unlimited", and anything else,
     * such as "500", is returned unchanged.
     */
    private String getTableSizeLimit() {
        String tableSizeLimitValue = features.getFeaturePropertyValue(
                Feature.TABLE_SIZE_LIMIT.getLordeTiaProperty());

        if (tableSizeLimitValue == null || "0".equals(tableSizeLimitValue)) {
            tableSizeLimitValue = "Unlimited";
        }

        return tableSizeLimitValue;
    }

    @GetMapping("/activation")
    @Breadcrumb(url = "/settings/license/activation", key = "breadcrumb.settings.license.activation", parent = LicenseManagerController.class)
    public String showActivatePage(@ModelAttribute("licenseForm") LicenseForm form) {
        // Displays an empty form; LicenseForm is bound as "licenseForm" so the view can render and
        // later post it.
        return LicenseManagerController.VIEW_ACTIVATE;
    }

    @PostMapping(value = "/activation", params = "action=activate")
    @Breadcrumb(url = "/settings/license/activation", key = "breadcrumb.settings.license.activation", parent = LicenseManagerController.class)
    public String activateLicense(@ModelAttribute("licenseForm") LicenseForm form, BindingResult bindingResult, ModelMap model) {

        // Field validation runs before the key is verified, so a form with errors is redisplayed
        // without touching the license.
        validate(form, bindingResult);
        if (bindingResult.hasErrors()) {
            return LicenseManagerController.VIEW_ACTIVATE;
        }

        // A non-null view means the key could not be parsed; in that case the form is shown again
        // with a warning.
        String viewName = validateLicense(form, bindingResult, model);
        if (viewName != null) {
            MessageContextHolder.getMessageContext().addWarning("application.license.savedWithErrors");
            return viewName;
        }

        MessageContextHolder.getMessageContext().addSuccess("application.license.saved");
        return "redirect:/settings/license";
    }

    private String validateLicense(LicenseForm form, BindingResult bindingResult, ModelMap model) {
        // Read before verification so that it holds the license type in force before this key is
        // handled, for the comparison further down.
        LicenseType currentLicenseType = licenseService.getActiveLicenseType();

        LicenseValidationResult validationResult = licenseService.verifyLicenseAndStoreIfNew(form.getLicenseKey());

        // An invalid result splits two ways: with no license data the key is rejected with a field
        // error, and with data present the error messages are added to the model and processing
        // continues.
        if (!validationResult.isValid()) {
            if (validationResult.getLicenseData() == null) {
                // when the provided license can not be parsed => show the user simple error message
                bindingResult.addError(new FieldError(bindingResult.getObjectName(), "licenseKey", form.getLicenseKey(), true,
                        new String[]{"error.license.verification"}, new String[]{}, null));
                return LicenseManagerController.VIEW_ACTIVATE;
            } else {
                prepareModelWithValidationErrors(model, validationResult);
            }
        }

        // Runs for any license that parsed, valid or not, so feature properties follow the
        // submitted license type even when it fails validation.
        if (validationResult.getLicenseData() != null) {
            ConfigProperties properties = features.disableUnsupportedFeatures(validationResult.getLicenseData().getType());

            // Features are only re-enabled when the license type changes; the keys of both
            // property sets are passed together to handlePropertyChange.
            if (currentLicenseType != validationResult.getLicenseData().getType()) {
                properties.putAll(features.enableFeaturesNotSupportedByLowerLicense(currentLicenseType, validationResult.getLicenseData().getType()));
            }

            propertyChangeHandler.handlePropertyChange(properties.getKeys());
        }

        // Null is returned for every license that parsed, including an invalid one, so the caller
        // treats it as saved.
        return null;
    }

    /**
     * The list starts with a general info message, then adds one message per recognised error
     * attribute; an attribute matching none of the four checks adds nothing.
     */
    private void prepareModelWithValidationErrors(ModelMap model, LicenseValidationResult validationResult) {
        List<String> validationMessages = new ArrayList(validationResult.getErrors().size());
        validationMessages.add(messageSource.getMessage("error.license.invalid.info", null, LocaleContextHolder.getLocale()));
        for (LicenseAttributeError error : validationResult.getErrors()) {
            // Attributes are stored as strings and compared with the enum constant names.
            if (error.getAttribute().equals(LicenseAttributeErrorType.EXPIRED_LICENSE.name())) {
                validationMessages.add(messageSource.getMessage("error.license.invalid.expired", null, LocaleContextHolder.getLocale()));
                model.addAttribute("expiryClass", "awf-error");
            }

            if (error.getAttribute().equals(LicenseAttributeErrorType.FUTURE_LICENSE.name())) {
                validationMessages.add(messageSource.getMessage("error.license.invalid.future", null, LocaleContextHolder.getLocale()));
                model.addAttribute("expiryClass", "awf-error");
            }

            if (error.getAttribute().equals(LicenseAttributeErrorType.INVALID_SERVER_NAME.name())) {
                // Casts the license data to ServiceNowLicenseData, so this error type must only
                // come with that kind of data. The message arguments are the configured agent name
                // (empty by default), the server name in the license and the application base URL.
                Object[] args = {propertiesAccessor.getProperty("serviceNow.task.agent.name", ""),
                                 ((ServiceNowLicenseData) validationResult.getLicenseData()).getServerName(),
                                 baseUrlProvider.getValue()};
                validationMessages.add(messageSource.getMessage("error.license.invalid.agent.name", args, LocaleContextHolder.getLocale()));
                model.addAttribute("invalidNameClass", "awf-error");
            }

            if (error.getAttribute().equals(LicenseAttributeErrorType.INVALID_SERVICENOW_HOSTNAME.name())) {
                // Same pattern as the agent-name check, but compares the configured ServiceNow
                // host with the hostname recorded in the license.
                Object[] args = {propertiesAccessor.getProperty("serviceNow.host", ""),
                                 ((ServiceNowLicenseData) validationResult.getLicenseData()).getServicenowHostname(),
                                 baseUrlProvider.getValue()};
                validationMessages.add(messageSource.getMessage("error.license.invalid.hostName", args, LocaleContextHolder.getLocale()));
                model.addAttribute("invalidHostClass", "awf-error");
            }
        }
        // Dereferences getLicenseData, so the caller must pass a result that carries license data.
        model.addAttribute("license", validationResult.getLicenseData());
        model.addAttribute("licenseActiveFromDate", new Date(validationResult.getLicenseData().getActiveFrom()));
        model.addAttribute("licenseActiveToDate", new Date(validationResult.getLicenseData().getActiveTo()));
        model.addAttribute("validationErrors", validationMessages);
    }
}
