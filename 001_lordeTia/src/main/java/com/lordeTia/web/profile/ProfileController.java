/*
 * Shows the signed-in user's profile page. It loads the user by principal name and puts it in the
 * model, then derives the change-password button state and an LDAP flag from the user's security
 * realms. UserControllerSupport adds the roles and permissions.
 */
package com.lordeTia.web.profile;

import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.service.identity.ProfileService;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.identity.UserControllerSupport;
import com.lordeTia.web.settings.SettingsController;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/profile")
@Breadcrumb(
        url = "/settings/profile",
        key = "breadcrumb.settings.profile",
        parent = SettingsController.class)
public class ProfileController extends ValidationControllerSupport {

    private static final String VIEW_NAME = "settings.profile";

    @Autowired
    private ProfileService profileService;
    @Autowired
    private UserControllerSupport userControllerSupport;

    @GetMapping
    public String showPage(Principal principal, ModelMap model) {
        UserEntity user = profileService.findUserByUsername(principal.getName());

        model.put("user", user);

        // The change-password button is enabled only for users of the DATABASE realm. For others,
        // AwfUtils gives the readonly state. A user in both DATABASE and LDAP gets the button
        // enabled and isLdapUser true.
        boolean isInternalDbUser = user.getSecurityRealms().contains(SecurityRealm.DATABASE);
        model.put("changePasswordButtonState", AwfUtils.getEnabledOrReadonlyState(isInternalDbUser));
        model.addAttribute("isLdapUser", user.getSecurityRealms().contains(SecurityRealm.LDAP));

        userControllerSupport.initRolesAndPermissions(model, user);

        return VIEW_NAME;
    }

}
