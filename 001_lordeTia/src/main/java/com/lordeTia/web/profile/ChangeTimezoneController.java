/*
 * Lets the signed-in user choose a timezone and then sends them back to where they came from.
 * Before each handler, init puts the available timezone ids and their readable labels into the
 * model. GET prefills the form with the current user's timezone taken from the security context.
 * POST validates, stores the choice through ProfileService and redirects to a target that
 * BackUrlRedirect derives from the form's backUrl. initModel passes the resolved back URL to the
 * view both on first display and after a failed submission.
 */
package com.lordeTia.web.profile;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.security.LordeTiaSecurityUtils;
import com.lordeTia.service.identity.ProfileService;
import com.lordeTia.util.BackUrlRedirect;
import com.lordeTia.util.DateUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;

import java.security.Principal;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/profile/timezone")
@Breadcrumb(
        url = "/settings/profile/timezone",
        key = "breadcrumb.settings.profile.timezone",
        parent = ProfileController.class)
public class ChangeTimezoneController extends ValidationControllerSupport {

    public static final String CHANGE_TIMEZONE_VIEW_NAME = "settings.profile.changeTimezone";

    @Autowired
    private ProfileService profileService;
    @Autowired
    private BackUrlRedirect backUrlRedirect;

    @ModelAttribute
    public void init(ModelMap model) {
        model.addAttribute("availableTimezones", DateUtils.getTimezones());
        model.addAttribute("availableTimezonesLabels", DateUtils.getTimezonesHumanReadable());
    }

    @GetMapping
    public String showPage(@ModelAttribute("timezoneForm") TimezoneForm form, ModelMap model) {
        // The current timezone comes from the logged-in user's details, not from a fresh database
        // read.
        TimeZone userTimezone = LordeTiaSecurityUtils.getCurrentUserDetails().getTimezone();
        form.setTimezone(userTimezone.getID());
        initModel(model, form);
        return CHANGE_TIMEZONE_VIEW_NAME;
    }

    @PostMapping
    public String submitForm(Principal principal,
                             @ModelAttribute("timezoneForm") TimezoneForm form,
                             BindingResult bindingResult,
                             ModelMap model) {

        validate(form, bindingResult);
        if (bindingResult.hasErrors()) {
            initModel(model, form);
            return CHANGE_TIMEZONE_VIEW_NAME;
        }

        // The user is identified by the principal's name, and the timezone is passed on as the ID
        // string the form submitted.
        profileService.changeTimezone(principal.getName(), form.getTimezone());
        MessageContextHolder.getMessageContext().addSuccess("application.settings.profile.timezone.changed");

        return backUrlRedirect.getRedirect(form.getBackUrl());
    }

    private void initModel(ModelMap model, TimezoneForm form) {
        model.addAttribute("backUrl", backUrlRedirect.getBackUrl(form.getBackUrl()));
    }

    /**
     * Form bean bound from the request parameters timezone and backUrl. With two constructors,
     * Spring uses the no-argument one when it creates the form for binding.
     */
    public static class TimezoneForm {
        private String timezone;
        private String backUrl;

        public TimezoneForm() {

        }

        public TimezoneForm(String timezone) {
            this.timezone = timezone;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public String getBackUrl() {
            return backUrl;
        }

        public void setBackUrl(String backUrl) {
            this.backUrl = backUrl;
        }
    }

}
