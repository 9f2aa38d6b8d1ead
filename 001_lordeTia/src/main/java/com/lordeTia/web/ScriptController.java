/*
 * Renders the script view as JavaScript for the single path /dynamic/dynamicScripts.js. The model
 * holds one configuration flag, so client scripts can read that server setting.
 */
package com.lordeTia.web;

import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The dynamic JavaScript provider.
 */
@Controller
public class ScriptController {

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    /**
     * The regex in the path variable matches only that exact file name, so other names under
     * /dynamic do not reach this method.
     */
    @RequestMapping(value = "/dynamic/{scriptName:dynamicScripts\\.js}", produces = "application/javascript; charset=UTF-8")
    public String dynamicJavaScript(ModelMap model) {
        // When the property is unset the flag defaults to true.
        model.put("selectColumnsWhenEnabled",
                  propertiesAccessor.getBooleanProperty("lordeTia.gui.editSettings.autoSchemaUpdate.selectColumnsWhenEnabled", true));
        return "script";
    }
}
