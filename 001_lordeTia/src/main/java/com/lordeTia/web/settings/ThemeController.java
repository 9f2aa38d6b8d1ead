/*
 * Serves the theme page for the theme color and the text after the logo. The form is built from
 * the two stored properties on every request. Save validates the form and delegates storage to
 * ThemeService, while reset asks ThemeService for the defaults. Both then notify
 * PropertyChangeHandler of the theme keys.
 */
package com.lordeTia.web.settings;

import com.aspectworks.awf.web.ValidationControllerSupport;
import com.google.common.collect.ImmutableList;
import com.lordeTia.restart.PropertyChangeHandler;
import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.themes.ThemeService;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.form.ThemeForm;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/theme")
@Breadcrumb(
        url = "/settings/theme",
        key = "breadcrumb.settings.theme",
        parent = SettingsController.class)
public class ThemeController extends ValidationControllerSupport {
    private static final String VIEW_NAME = "settings.theme";
    private static final String REDIRECT = "redirect:/settings/theme";

    @Autowired
    private ThemeService customThemeService;
    @Autowired
    private ConfigService configService;
    @Autowired
    private PropertyChangeHandler propertyChangeHandler;

    /**
     * With no name given, Spring stores this as "themeForm", derived from the return type, and
     * runs it before each handler.
     */
    @ModelAttribute
    public ThemeForm getThemeForm() {
        Properties props = configService.loadPropertiesByKey(ImmutableList.of("lordeTia.theme.color", "lordeTia.theme.afterLogoText"));
        ThemeForm themeForm = new ThemeForm();
        themeForm.setThemeColor(props.getProperty("lordeTia.theme.color"));
        themeForm.setAfterLogoText(props.getProperty("lordeTia.theme.afterLogoText"));
        return themeForm;
    }

    @GetMapping
    public String showPage(Model model) {
        // Current time in milliseconds, so the value differs on every render.
        model.addAttribute("timestamp", new Date().getTime());
        return VIEW_NAME;
    }

    @PostMapping(params = "action=save")
    public String save(ThemeForm themeForm, BindingResult bindingResult, Model model) {
        validate(themeForm, bindingResult);

        if (bindingResult.hasErrors()) {
            // Reuses showPage so the timestamp is set while the errors are shown.
            return showPage(model);
        }

        customThemeService.createOrUpdateProperties(themeForm.getThemeColor(), themeForm.getAfterLogoText());
        refreshBeans();

        return REDIRECT;
    }

    @PostMapping(params = "action=resetToDefault")
    public String restoreDefault() {
        customThemeService.restoreDefault();
        refreshBeans();

        return REDIRECT;
    }

    private void refreshBeans() {
        // Both save and reset come here; lordeTia.theme.timestamp is passed along with the two
        // form keys.
        propertyChangeHandler.handlePropertyChange(List.of("lordeTia.theme.color", "lordeTia.theme.afterLogoText", "lordeTia.theme.timestamp"));
    }
}
