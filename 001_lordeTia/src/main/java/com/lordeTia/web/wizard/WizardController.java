package com.lordeTia.web.wizard;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for displaying first page of wizard.
 */
@Controller
public class WizardController {

    /**
     * The wizard entry point always redirects to the license page. Incoming request parameters
     * (such as sessionExpired) go along as the redirect's query parameters.
     */
    @GetMapping(value = "/wizard")
    public String showPage(@RequestParam Map<String, String> requestParams, RedirectAttributes redirectAttributes) {
        redirectAttributes.addAllAttributes(requestParams);
        return "redirect:/wizard/license";
    }
}
