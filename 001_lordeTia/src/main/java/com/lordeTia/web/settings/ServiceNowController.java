/*
 * Serves the ServiceNow connection settings page, which covers host, credentials, API and auth
 * type, OAuth2, proxy and read replica, all backed by key/value properties in ConfigService. On
 * every request the form is first built from stored properties. A GET then has
 * ServiceNowControllerUtils fill the model with option lists and field states and passes the
 * secret fields through PasswordEncryptor.decrypt. A save validates and sanitizes the form, checks
 * which plugin flags differ from stored values, writes the new properties as user-defined, and
 * then hands the affected key names to PropertyChangeHandler before refreshing metadata.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.domain.sncPlugin.SncPluginTopic;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.metaData.MetaDataRefresher;
import com.lordeTia.service.sncPlugin.SncPluginExecutor;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.wizard.ApiTypePropertyChangeHandler;
import com.lordeTia.util.PropertiesUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.EnabledDisabledEnum;
import com.lordeTia.web.settings.form.ServiceNowForm;
import com.lordeTia.web.wizard.validation.ServiceNowValidatorProvider;
import com.lordeTia.ws.AggregatePluginAvailabilityResult;
import com.lordeTia.ws.OAuth2Flow;
import com.lordeTia.ws.httpclient.AuthType;
import com.lordeTia.ws.impl.ApiType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.ObjectUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
@Breadcrumb(
        url = "/settings/serviceNow",
        key = "breadcrumb.settings.serviceNow",
        parent = SettingsController.class)
public class ServiceNowController extends ValidationControllerSupport {
    private static final String PAGE_URL = "/settings/serviceNow";
    private static final String VIEW_NAME = "settings.serviceNow";

    /**
     * Keys fetched in one call by getServiceNowForm, which reads its values only from what that
     * call returns.
     */
    private static final List<String> keys = Arrays.asList("serviceNow.host", "serviceNow.username",
            "serviceNow.password", "serviceNow.protocol", "serviceNow.port", "serviceNow.api.type",
            "serviceNow.authType", "serviceNow.oauth2.flow", "serviceNow.oauth2.clientId",
            "serviceNow.oauth2.clientSecret", "serviceNow.oauth2.accessTokenUri", "serviceNow.oauth2.scopes",
            "lordeTia.proxy.enabled", "lordeTia.proxy.httpHost", "lordeTia.proxy.httpPort",
            "lordeTia.proxy.httpUser", "lordeTia.proxy.httpPassword", "lordeTia.proxy.useCredentials",
            "lordeTia.mirrorTable.timeZone", "serviceNow.task.taskJob.active", "serviceNow.sncPlugin.active",
            "serviceNow.readReplica.enabled", "serviceNow.readReplica.name");

    @Autowired
    private ServiceNowControllerUtils serviceNowControllerUtils;
    @Autowired
    private ConfigService configService;
    @Autowired
    private PasswordEncryptor passwordEncryptor;
    @Autowired
    private PropertyChangeHandler propertyChangeHandler;
    @Autowired
    private SynchronizationService synchronizationService;
    @Autowired
    private SncPluginExecutor sncPluginExecutor;
    @Autowired
    private ApiTypePropertyChangeHandler apiTypePropertyChangeHandler;
    @Autowired
    private MetaDataRefresher metaDataRefresher;
    @Autowired
    private ServiceNowValidatorProvider serviceNowValidator;

    /**
     * Spring runs this before every handler in this controller, so each request starts from the
     * stored values and request parameters are bound on top of them.
     */
    @ModelAttribute("serviceNowForm")
    public ServiceNowForm getServiceNowForm() {
        final Properties properties = configService.loadPropertiesByKey(keys);

        final ServiceNowForm serviceNowForm = new ServiceNowForm();
        serviceNowForm.setProtocol(properties.getProperty("serviceNow.protocol"));
        serviceNowForm.setInstance(properties.getProperty("serviceNow.host"));
        serviceNowForm.setPort(PropertiesUtils.getIntegerOrNull(properties, "serviceNow.port"));
        serviceNowForm.setUsername(properties.getProperty("serviceNow.username"));
        serviceNowForm.setPassword(properties.getProperty("serviceNow.password"));
        serviceNowForm.setSncPluginEnabled(isSncPluginEnabled(properties));
        serviceNowForm.setProxyEnabled(PropertiesUtils
                .isPropertyEnabled(properties, "lordeTia.proxy.enabled"));
        serviceNowForm.setProxyHost(properties.getProperty("lordeTia.proxy.httpHost"));
        serviceNowForm.setProxyPort(properties.getProperty("lordeTia.proxy.httpPort"));
        // Save writes the API type lower-cased, so it is upper-cased here to match the enum
        // constant name, e.g. "rest" becomes REST.
        serviceNowForm.setApiType(ApiType.valueOf(properties.getProperty("serviceNow.api.type").toUpperCase()));
        // Save writes name() unchanged; upper-casing also lets a lower-case stored value match its
        // constant.
        serviceNowForm.setAuthType(AuthType.valueOf(properties.getProperty("serviceNow.authType").toUpperCase()));
        serviceNowForm.setOauth2Flow(OAuth2Flow.fromString(properties.getProperty("serviceNow.oauth2.flow")));
        serviceNowForm.setOauth2ClientId(properties.getProperty("serviceNow.oauth2.clientId"));
        serviceNowForm.setOauth2ClientSecret(properties.getProperty("serviceNow.oauth2.clientSecret"));
        serviceNowForm.setOauth2TokenProvider(properties.getProperty("serviceNow.oauth2.accessTokenUri"));
        serviceNowForm.setOauth2Scope(properties.getProperty("serviceNow.oauth2.scopes"));

        // Proxy credentials are loaded only when the useCredentials flag is set, and save derives
        // that flag from whether either credential field is non-empty.
        if (PropertiesUtils.isPropertyEnabled(properties, "lordeTia.proxy.useCredentials")) {
            serviceNowForm.setProxyUsername(properties.getProperty("lordeTia.proxy.httpUser"));
            serviceNowForm.setProxyPassword(properties.getProperty("lordeTia.proxy.httpPassword"));
        }

        // Boolean.parseBoolean gives false for null or any text other than "true" (any case), so a
        // missing value shows as disabled.
        serviceNowForm.setReadReplicaState(EnabledDisabledEnum.fromBoolean(Boolean
                .parseBoolean(properties.getProperty("serviceNow.readReplica.enabled"))));
        serviceNowForm.setReadReplicaName(properties.getProperty("serviceNow.readReplica.name"));

        // The advanced section opens when proxy or OAuth2 is in use, so configured values there
        // are visible on load.
        serviceNowForm.setAdvancedSettingsVisible(serviceNowForm.isProxyEnabled()
                || serviceNowForm.getAuthType() == AuthType.OAUTH2);

        return serviceNowForm;
    }

    @GetMapping(PAGE_URL)
    public String showPage(@ModelAttribute("serviceNowForm") ServiceNowForm form, Model model) {
        serviceNowControllerUtils.prepareModel(form, model);
        // Runs after prepareModel, so the model options are built from the form before its secret
        // fields are replaced with their decrypted values.
        decryptEncryptedFields(form);
        return VIEW_NAME;
    }

    @PostMapping(value = PAGE_URL, params = "action=save")
    public String save(@ModelAttribute("serviceNowForm") ServiceNowForm form, BindingResult bindingResult,
            Model model) {

        // The provider picks a validator for this form; on errors the page is redrawn with the
        // submitted values and decryptEncryptedFields is not applied.
        serviceNowValidator.get(form).validate(form, bindingResult);
        if (bindingResult.hasErrors()) {
            serviceNowControllerUtils.prepareModel(form, model);
            return VIEW_NAME;
        }
        // Runs before the properties are built, so the normalized host and, when proxy is off, the
        // cleared proxy fields are what gets written.
        serviceNowControllerUtils.beforeSaveSanitization(form);

        final Properties properties = new Properties();
        // Properties rejects null values, so each plain setProperty call needs a non-null field
        // here; other fields go through PropertiesUtils.setPropertyOrEmptyString.
        properties.setProperty("serviceNow.host", form.getInstance());
        PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.username", form.getUsername());
        PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.password", form.getPassword());
        properties.setProperty("serviceNow.authType", form.getAuthType().name());
        properties.setProperty("serviceNow.oauth2.flow", form.getOauth2FlowAsString());
        properties.setProperty("serviceNow.oauth2.clientId", form.getOauth2ClientId());
        properties.setProperty("serviceNow.oauth2.clientSecret", form.getOauth2ClientSecret());
        PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.oauth2.accessTokenUri",
                form.getOauth2TokenProvider());
        PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.oauth2.scopes", form.getOauth2Scope());
        // Every save overwrites the stored availability check result with the default value.
        properties.setProperty("lordeTia.aggregate.availabilityCheckResult",
                AggregatePluginAvailabilityResult.getDefault().name());
        // Stored lower-case; getServiceNowForm upper-cases it again when reading.
        properties.setProperty("serviceNow.api.type", form.getApiType().name().toLowerCase());
        // A null replica state is stored as "false".
        properties.setProperty("serviceNow.readReplica.enabled", form.getReadReplicaState() == null
                ? Boolean.FALSE.toString()
                : Boolean.toString(form.getReadReplicaState().getValue()));
        PropertiesUtils.setPropertyOrEmptyString(properties, "serviceNow.readReplica.name",
                form.getReadReplicaName());

        // Both plugin flags always get the same value, and isSncPluginEnabled needs both true.
        properties.setProperty("serviceNow.task.taskJob.active", Boolean.toString(form.isSncPluginEnabled()));
        properties.setProperty("serviceNow.sncPlugin.active", Boolean.toString(form.isSncPluginEnabled()));
        properties.setProperty("lordeTia.proxy.enabled", Boolean.toString(form.isProxyEnabled()));
        PropertiesUtils.setPropertyOrEmptyString(properties, "lordeTia.proxy.httpHost", form.getProxyHost());
        PropertiesUtils.setPropertyOrEmptyString(properties, "lordeTia.proxy.httpPort",
                form.getProxyPort());
        PropertiesUtils.setPropertyOrEmptyString(properties, "lordeTia.proxy.httpUser", form.getProxyUsername());
        PropertiesUtils.setPropertyOrEmptyString(properties, "lordeTia.proxy.httpPassword",
                form.getProxyPassword());
        // True when proxy username or password is non-empty, e.g. a username with no password
        // still gives "true".
        properties.setProperty("lordeTia.proxy.useCredentials", Boolean
                .toString(StringUtils.isNotEmpty(form.getProxyUsername()) || StringUtils.isNotEmpty(form.getProxyPassword())));

        // Must run before the write below, because it compares the new values with the ones still
        // stored.
        boolean sncPluginChanged = propertiesChanged(properties, "serviceNow.sncPlugin.active","serviceNow.task.taskJob.active");
        // Also compares against stored values, so it too must run before the write.
        List<String> propertiesNamesToChange = getAllPropertiesNames(properties);
        // The API type still stored, read before the write, is the old value passed to
        // updateBatchSize together with the new one.
        ConfigProperties dbProps = configService.loadPropertiesByKey(Collections.singletonList("serviceNow.api.type"));
        String apiTypeDb = dbProps.getProperty("serviceNow.api.type");
        Properties props = apiTypePropertyChangeHandler.updateBatchSize(ApiType.fromString(apiTypeDb), form.getApiType());
        // Only the keys of the returned Properties are used; they are unique, so toMap meets no
        // duplicates.
        propertiesNamesToChange.addAll(
                props.entrySet().stream()
                        .collect(Collectors.toMap(e -> (String) e.getKey(),
                                e -> e.getValue() != null ? e.getValue() : "")
                        ).keySet());
        // New values are stored first; handlePropertyChange and metaDataRefresher.refresh run
        // after the write.
        configService.createOrUpdatePropertiesUserDefined(properties);
        propertyChangeHandler.handlePropertyChange(propertiesNamesToChange);
        metaDataRefresher.refresh();

        MessageContextHolder.getMessageContext()
                .addSuccess("application.settings.serviceNowForm.successfullySaved");

        // Definitions are sent only when the plugin ends up enabled and a flag differed from its
        // stored value, e.g. stored false/false and saved true/true.
        if (isSncPluginEnabled(properties) && sncPluginChanged) {
            sncPluginExecutor.execute(SncPluginTopic.SYNCHRONIZATION_DEFINITION, synchronizationService.findAllIds());
        }
        // Redirecting after the POST makes the browser reload the page by GET.
        return "redirect:" + PAGE_URL;
    }

    /**
     * Names passed to PropertyChangeHandler: these 18 keys on every save, whether changed or not,
     * plus both plugin keys only when propertiesChanged reports a difference.
     */
    private List<String> getAllPropertiesNames(Properties properties) {
        String[] props = {
                "serviceNow.host",
                "serviceNow.username",
                "serviceNow.password",
                "serviceNow.api.type",
                "serviceNow.authType",
                "serviceNow.oauth2.flow",
                "serviceNow.oauth2.clientId",
                "serviceNow.oauth2.clientSecret",
                "serviceNow.oauth2.accessTokenUri",
                "serviceNow.oauth2.scopes",
                "serviceNow.readReplica.enabled",
                "serviceNow.readReplica.name",
                "lordeTia.proxy.enabled",
                "lordeTia.proxy.httpHost",
                "lordeTia.proxy.httpPort",
                "lordeTia.proxy.httpUser",
                "lordeTia.proxy.httpPassword",
                "lordeTia.proxy.useCredentials",
        };
        List<String> list = new ArrayList<>(Arrays.asList(props));
        if (propertiesChanged(properties, "serviceNow.sncPlugin.active","serviceNow.task.taskJob.active")) {
            list.add("serviceNow.sncPlugin.active");
            list.add("serviceNow.task.taskJob.active");
        }
        return list;
    }

    /**
     * Boolean.valueOf gives false for null, so a missing stored key counts as false, e.g. missing
     * versus "false" is no change, while stored "true" versus "false" is a change; a difference in
     * either key is enough.
     */
    private boolean propertiesChanged(Properties properties, String propertyName1, String propertyName2) {
        Properties dbValues = configService.loadPropertiesByKey(Arrays.asList(propertyName1, propertyName2));
        Boolean value1 = Boolean.valueOf(dbValues.getProperty(propertyName1));
        Boolean value2 = Boolean.valueOf(dbValues.getProperty(propertyName2));
        return !ObjectUtils.nullSafeEquals(value1, Boolean.valueOf(properties.getProperty(propertyName1))) || !ObjectUtils.nullSafeEquals(value2, Boolean.valueOf(properties.getProperty(propertyName2)));
    }

    /**
     * Redraws the form with the submitted values, so options such as authTypes follow a newly
     * picked API type, without validating or storing anything.
     */
    @PostMapping(value = PAGE_URL, params = "action=updateForm")
    public String updateForm(@ModelAttribute("serviceNowForm") ServiceNowForm form, Model model) {
        serviceNowControllerUtils.prepareModel(form, model);
        decryptEncryptedFields(form);
        return VIEW_NAME;
    }

    /**
     * Each of the three secret fields goes through PasswordEncryptor.decrypt along with its
     * property key.
     */
    private void decryptEncryptedFields(ServiceNowForm form) {
        form.setPassword(passwordEncryptor.decrypt(form.getPassword(), "serviceNow.password"));
        form.setProxyPassword(passwordEncryptor.decrypt(form.getProxyPassword(), "lordeTia.proxy.httpPassword"));
        form.setOauth2ClientSecret(passwordEncryptor.decrypt(form.getOauth2ClientSecret(), "serviceNow.oauth2.clientSecret"));
    }

    /**
     * Both flags must be enabled, e.g. sncPlugin true with taskJob false gives false.
     */
    private boolean isSncPluginEnabled(Properties properties) {
        final boolean sncPluginEnabled = PropertiesUtils
                .isPropertyEnabled(properties, "serviceNow.sncPlugin.active");
        final boolean legacyTaskPluginEnabled = PropertiesUtils
                .isPropertyEnabled(properties, "serviceNow.task.taskJob.active");
        return sncPluginEnabled && legacyTaskPluginEnabled;
    }
}
