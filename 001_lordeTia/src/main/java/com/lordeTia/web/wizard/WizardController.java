package com.lordeTia.web.wizard;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for displaying first page of wizard.
 */
@Controller
public class WizardController {

    /**
     * The wizard entry point always redirects to the license page. Incoming request parameters are
     * put into the model first.
     */
    @GetMapping(value = "/wizard")
    public String showPage(@RequestParam Map<String, String> requestParams, ModelMap modelMap) {
        modelMap.putAll(requestParams);
        return "redirect:/wizard/license";
    }
}
