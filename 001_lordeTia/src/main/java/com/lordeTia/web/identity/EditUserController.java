/*
 * Handles editing an existing user. GET loads the user, prepares view flags through initModel and
 * pre-fills the form from the stored entity. POST reloads the user and overrides form fields that
 * must not come from the request before validating. It then either re-renders with the same model
 * or updates the user, queues a success message and redirects. initModel decides which fields the
 * view lets the editor change, based on the user's security realms and whether that user is the
 * one logged in.
 */
package com.lordeTia.web.identity;

import com.aspectworks.awf.messages.MessageContextHolder;
import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.util.DateUtils;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.identity.form.UserForm;

import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/user/{id}/edit")
@Breadcrumb(url = "/settings/user/{userId}/edit", key = "breadcrumb.settings.users.edit", parent = UserController.class,
        parentMethod = "showDetailPage")
public class EditUserController extends ValidationControllerSupport {

    private static final String VIEW_NAME = "user.edit";

    @Autowired
    private UserService userService;

    @Autowired
    private UserControllerSupport userControllerSupport;

    @ModelAttribute
    public void init(ModelMap model) {
        model.addAttribute("availableTimezones", DateUtils.getTimezones());
        model.addAttribute("availableTimezonesLabels", DateUtils.getTimezonesHumanReadable());
    }

    @GetMapping
    public String showPage(@PathVariable Long id, @ModelAttribute("userForm") UserForm form, ModelMap model) {
        UserEntity user = userService.findById(id);

        initModel(user, model);

        form.setUsername(user.getUsername());
        // The form holds the timezone's ID rather than the timezone itself.
        form.setTimezone(user.getTimezone().getID());
        form.setAddedRoles(user.getRolesIds());
        form.setSecurityRealm(user.getSecurityRealms());

        return VIEW_NAME;
    }

    @PostMapping
    public String submitForm(@PathVariable Long id, @ModelAttribute("userForm") UserForm form,
                             BindingResult bindingResult, ModelMap model) {
        UserEntity user = userService.findById(id);

        // A post without a username keeps the stored one.
        if (form.getUsername() == null) {
            form.setUsername(user.getUsername());
        }
        form.setUserId(id);
        // Realms always come from the stored user and never from the request, so the validator and
        // the update see the real realms.
        form.setSecurityRealm(user.getSecurityRealms());

        if (user.getSecurityRealms().contains(SecurityRealm.LDAP)) {
            // Usernames of LDAP users cannot change, because any submitted value is replaced by
            // the stored one.
            form.setUsername(user.getUsername());
        }

        validate(form, bindingResult);

        if (bindingResult.hasErrors()) {
            // The model is rebuilt because it does not survive between requests, while the already
            // bound form keeps its errors.
            initModel(user, model);
            return VIEW_NAME;
        }

        userService.updateUser(id, form);

        MessageContextHolder.getMessageContext().addSuccess("application.settings.user.edit.success", new Object[0]);

        return "redirect:/settings/user/" + id;
    }

    private void initModel(UserEntity user, ModelMap model) {
        // Requires an authentication in the security context. Its name is compared with the edited
        // user's username to tell whether users are editing themselves.
        String loggedInUsername = SecurityContextHolder.getContext().getAuthentication().getName();

        boolean isLoggedInUser = Objects.equals(loggedInUsername, user.getUsername());
        boolean isInternalDbUser = user.getSecurityRealms().contains(SecurityRealm.DATABASE);
        boolean isLdapUser = user.getSecurityRealms().contains(SecurityRealm.LDAP);
        boolean isSsoUser = user.getSecurityRealms().contains(SecurityRealm.SSO);

        model.addAttribute("user", user);
        model.addAttribute("userId", user.getEntityId());
        // The username and role-adding fields switch state on whether the user belongs to the
        // DATABASE realm.
        model.addAttribute("usernameState", AwfUtils.getEnabledOrReadonlyState(isInternalDbUser));

        model.addAttribute("addedRolesState", AwfUtils.getEnabledOrHiddenState(isInternalDbUser));

        model.addAttribute("isLoggedInUser", isLoggedInUser);
        model.addAttribute("isLdapUser", isLdapUser);
        model.addAttribute("isInternalDbUser", isInternalDbUser);
        model.addAttribute("isSsoUser", isSsoUser);
        model.addAttribute("allRoles", userService.findAllRoles());
        // For example, an SSO-only user viewing their own page sees roles, but the same user
        // viewed by someone else does not, while database and LDAP users always see them.
        model.addAttribute("showRoles", isInternalDbUser || (isLdapUser || (isSsoUser && isLoggedInUser)));

        model.addAttribute("userSecurityRealmsKeys",
                user.getSecurityRealms().stream().map(SecurityRealm::getLabelKey).collect(Collectors.toList()));

        // The remaining role and permission attributes come from the shared support bean, which
        // receives the same model.
        userControllerSupport.initRolesAndPermissions(model, user);
    }

}
