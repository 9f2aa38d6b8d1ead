/*
 * Shows the settings index; each GET builds a new SettingsPages from current properties, so the
 * logs entry's visibility follows the property value at request time.
 */
package com.lordeTia.web.settings;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.web.breadcrumbs.Breadcrumb;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings")
@Breadcrumb(url = "/settings", key = "breadcrumb.settings")
public class SettingsController {

    public static final String SETTINGS = "settings";
    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @GetMapping
    public String showPage(ModelMap model) {
        model.put("pages", new SettingsPages(propertiesAccessor));
        return SETTINGS;
    }
}
