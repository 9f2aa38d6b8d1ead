/*
 * Serves the page where the signed-in user changes their credentials. GET resolves the user from
 * the principal's name, prefills the form's username and exposes the user, its id and its timezone
 * id to the view. POST takes user id and username from the signed-in user and validates the form.
 * On errors it shows the same view again. On success it updates the credentials through
 * ProfileService, adds a success message and redirects to the profile page.
 */
package com.lordeTia.web.profile;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.service.identity.ProfileService;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.profile.form.CredentialChangeForm;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/profile/credentials")
@Breadcrumb(
        url = "/settings/profile/credentials",
        key = "breadcrumb.settings.profile.changePassword",
        parent = ProfileController.class)
public class ChangeProfilePasswordController extends ValidationControllerSupport {

    private static final String VIEW_NAME = "settings.profile.changePassword";

    @Autowired
    private ProfileService profileService;

    /**
     * Both handlers resolve the user by the principal's name rather than by any id sent with the
     * request.
     */
    private UserEntity getCurrentUserEntity(Principal principal) {
        return profileService.findUserByUsername(principal.getName());
    }

    @GetMapping
    public String showChangePasswordPage(Principal principal,
                                         @ModelAttribute("credentialChangeForm") CredentialChangeForm form,
                                         ModelMap model) {

        UserEntity user = getCurrentUserEntity(principal);
        form.setUsername(user.getUsername());
        model.addAttribute("userId", user.getEntityId());
        model.addAttribute("user", user);
        // The view gets the timezone as its ID string taken from the user's TimeZone.
        model.addAttribute("timezoneId", user.getTimezone().getID());

        return VIEW_NAME;
    }

    @PostMapping
    public String submitForm(Principal principal,
                             @ModelAttribute("credentialChangeForm") CredentialChangeForm form,
                             BindingResult bindingResult) {

        UserEntity user = getCurrentUserEntity(principal);

        // These values are set after binding and before validation, so validation and the update
        // see the signed-in user whatever identity fields the request carried.
        form.setUserId(user.getEntityId());
        form.setUsername(principal.getName());

        validate(form, bindingResult);
        if (bindingResult.hasErrors()) {
            return VIEW_NAME;
        }

        // The update is keyed by the principal's name, and the form carries the new credential
        // values.
        profileService.updateCredentials(principal.getName(), form);
        MessageContextHolder.getMessageContext().addSuccess("application.settings.profile.changePassword.changed");
        // Redirecting after a successful POST means a browser reload repeats the GET, not the
        // change.
        return "redirect:/settings/profile";
    }
}
