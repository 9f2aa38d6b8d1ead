/*
 * Pages for viewing and editing configuration properties stored in the database. GET on the base
 * URL shows a warning page, and posting that page redirects to the list, where password values are
 * hidden. The detail page shows one property by id. Saving writes the value through ConfigService
 * and passes the key to PropertyChangeHandler. Keys listed among the mirror databases' encoded
 * fields are decrypted for display and encrypted before saving, and both calls receive the
 * property key as second argument. A property that also has a value in the property files is shown
 * with form state "disabled" and an info message.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.dao.MirrorDbDao;
import com.lordeTia.domain.config.ConfigEntity;
import com.lordeTia.dto.ConfigDto;
import com.lordeTia.mirrordb.utils.MirrorDbPropertiesHelper;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.security.PasswordEncryptor;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.context.FilePropertiesLoader;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.AboutConfigForm;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.Assert;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
@Breadcrumb(
        url = "/settings/aboutconfig",
        key = "breadcrumb.settings.aboutconfig",
        parent = SettingsController.class)
public class AboutConfigController extends ValidationControllerSupport {

    private static final String VIEW_NAME_LIST = "settings.aboutconfig";
    private static final String VIEW_NAME_DETAIL = "settings.aboutconfigdetail";
    private static final String VIEW_NAME_WARNING = "settings.aboutconfigwarning";
    /**
     * Keys starting with this prefix or the quartz prefix get the "requires restart" warning after
     * saving, and all other keys get the "recommend restart" one.
     */
    private static final String CACHE_PROPERTIES_PREFIX = "lordeTia.cache.";
    private static final String QUARTZ_PROPERTIES_PREFIX = "lordeTia.quartz.";


    @Autowired
    private ConfigService configService;
    @Autowired
    private PropertiesAccessor propertiesAccessor;
    @Autowired
    private FilePropertiesLoader filePropertiesLoader;
    @Autowired
    private PropertyChangeHandler propertyChangeHandler;
    @Autowired
    private PasswordEncryptor passwordEncryptor;
    @Autowired
    private MirrorDbDao mirrorDbDao;


    @GetMapping("/settings/aboutconfig")
    public String showWarning() {
        return VIEW_NAME_WARNING;
    }

    @GetMapping("/settings/aboutconfig/list")
    public String showAllProperties(Model model) {
        List<ConfigDto> props = configService.loadAllPropertiesFromDatabaseHidePasswords();
        model.addAttribute("properties", props);
        return VIEW_NAME_LIST;
    }

    /**
     * Confirming the warning page is a POST that only redirects to the list, so the list is
     * reached through a GET.
     */
    @PostMapping("/settings/aboutconfig")
    public String confirmWarning() {
        return "redirect:/settings/aboutconfig/list";
    }

    @GetMapping("/settings/aboutconfig/{propertyId}")
    public String showProperty(@PathVariable Long propertyId, Model model) {
        ConfigEntity configEntity = configService.findById(propertyId);

        // Spring's Assert.notNull throws IllegalArgumentException with this message when the id
        // matches no stored property.
        Assert.notNull(configEntity, "No such configuration found.");

        // File properties are loaded again on every detail request, and only a non-null value for
        // this key sets the disabled state.
        Map<String, Object> allFileProperties = filePropertiesLoader.loadPropertiesFromFiles(propertiesAccessor);

        if (allFileProperties.get(configEntity.getKey()) != null) {
            model.addAttribute("formState", "disabled");
            MessageContextHolder.getMessageContext().addInfo("application.settings.aboutconfig.propertyInFileWarning");
        } else {
            model.addAttribute("formState", "enabled");
        }

        AboutConfigForm aboutConfigForm = AboutConfigForm.fromEntity(configEntity);
        model.addAttribute("configForm", aboutConfigForm);

        // The encoded keys are recomputed from mirrorDbDao on each request, so they follow the
        // current mirror database definitions.
        List<String> encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);
        boolean isPassword = encodedFields.contains(configEntity.getKey());
        model.addAttribute("isPassword", isPassword);

        if (isPassword) {
            model.addAttribute("isPasswordClass", "hideShowPasswordForm");
            // The stored value is decrypted with the property key, the same key saveProperty
            // passes to encrypt, so the detail form shows the readable value.
            aboutConfigForm.setValue(passwordEncryptor.decrypt(aboutConfigForm.getValue(), aboutConfigForm.getKey()));
        } else {
            model.addAttribute("isPasswordClass", "");
        }

        return VIEW_NAME_DETAIL;
    }

    @PostMapping(value = "/settings/aboutconfig/{propertyId}", params = "action=save")
    public String saveProperty(@PathVariable Long propertyId,
                               @ModelAttribute("configForm") AboutConfigForm form,
                               BindingResult bindingResult) {

        // The property is reloaded by the path id, and its key comes from the entity, so a key
        // submitted in the form is not used.
        ConfigEntity configEntity = configService.findById(propertyId);
        Assert.notNull(configEntity, "No such configuration found.");

        String formValue = form.getValueNonNull();

        List<String> encodedFields = MirrorDbPropertiesHelper.getEncodedFieldsForAllMirrorDb(mirrorDbDao);
        if (encodedFields.contains(configEntity.getKey())) {
            // Encoded keys are stored encrypted with their own key, mirroring the decryption in
            // showProperty.
            formValue = passwordEncryptor.encrypt(form.getValueNonNull(), configEntity.getKey());
        }

        configService.createOrUpdateProperty(configEntity.getKey(), formValue);
        // The handler receives a one-element list holding just the changed key.
        propertyChangeHandler.handlePropertyChange(Collections.singletonList(configEntity.getKey()));

        // For example, a key "lordeTia.cache.size" gets the requires-restart warning, while
        // "lordeTia.ui.size" gets only the recommendation.
        if (configEntity.getKey().startsWith(CACHE_PROPERTIES_PREFIX) || configEntity.getKey().startsWith(QUARTZ_PROPERTIES_PREFIX)) {
            MessageContextHolder.getMessageContext().addWarning("application.settings.aboutconfig.requiresRestartWarning");
        } else {
            MessageContextHolder.getMessageContext().addWarning("application.settings.aboutconfig.recommendRestartWarning");
        }

        MessageContextHolder.getMessageContext().addSuccess("application.settings.aboutconfig.propertySaved", configEntity.getKey());
        return "redirect:/settings/aboutconfig/list";
    }

}
