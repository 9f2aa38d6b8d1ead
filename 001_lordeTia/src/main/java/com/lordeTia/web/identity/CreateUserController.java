/*
 * Handles the create-user page. init runs before every handler and fills the model with roles,
 * timezones and a set-password field state derived from whether the primary security realm is SSO.
 * Both handlers first force the form's setPassword flag unless the primary realm is SSO.
 * submitForm then picks a validator by that flag and either creates the user and redirects to its
 * detail page, or re-renders on errors.
 */
package com.lordeTia.web.identity;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.realm.SecurityRealmProvider;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.validation.ValidatorProvider;
import com.lordeTia.util.DateUtils;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.identity.form.UserForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/user/create")
@Breadcrumb(url = "/settings/user/create", key = "breadcrumb.settings.users.create", parent = UserController.class)
public class CreateUserController {

    private static final String VIEW_NAME = "user.create";

    @Autowired
    private UserService userService;

    @Autowired
    private SecurityRealmProvider securityRealmProvider;

    @Autowired
    private ValidatorProvider validatorProvider;

    @ModelAttribute
    public void init(ModelMap model) {
        model.addAttribute("roles", userService.findAllRoles());
        model.addAttribute("availableTimezones", DateUtils.getTimezones());
        model.addAttribute("availableTimezonesLabels", DateUtils.getTimezonesHumanReadable());
        model.addAttribute("setPasswordState",
                AwfUtils.getEnabledOrRemovedState(securityRealmProvider.getPrimary() == SecurityRealm.SSO));
    }

    @GetMapping
    public String showPage(@ModelAttribute("userForm") UserForm form) {
        // Unless the primary realm is SSO, a password is always required, whatever the form says.
        handleSetPasswordField(form);

        return VIEW_NAME;
    }

    @PostMapping
    public String submitForm(@ModelAttribute("userForm") UserForm form, BindingResult bindingResult, ModelMap model) {
        // This must run before validate, since the flag decides which validator applies.
        handleSetPasswordField(form);

        validate(form, bindingResult);
        if (bindingResult.hasErrors()) {
            // Re-renders through showPage, because init has already populated the model for this
            // request.
            return showPage(form);
        }

        Long userId = userService.createUser(form);

        return "redirect:/settings/user/" + userId;
    }

    private void handleSetPasswordField(@ModelAttribute("userForm") UserForm form) {
        if (securityRealmProvider.getPrimary() != SecurityRealm.SSO) {
            form.setSetPassword(true);
        }
    }

    /**
     * Validators are looked up by bean name. The password-less one is used only when setPassword
     * ends up false, which handleSetPasswordField allows only under an SSO primary realm.
     */
    protected Validator getValidator(boolean setPassword) {
        if (setPassword) {
            return validatorProvider.getValidator("createUserValidator");
        }
        return validatorProvider.getValidator("createUserWithoutPasswordValidator");
    }

    protected void validate(UserForm target, Errors errors) {
        Validator val = getValidator(target.isSetPassword());
        // If no validator is registered, the form is accepted unchecked.
        if (val == null) {
            return;
        }
        val.validate(target, errors);
    }

}
