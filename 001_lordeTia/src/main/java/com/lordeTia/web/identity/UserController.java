/*
 * Lists users and shows one user's detail page under the settings section. The list handler
 * prepares the filter, loads a page of users, and asks UserControllerSupport for each user's role
 * summary. The detail handler sets the deactivate and change-password button states from two
 * facts: whether the user belongs to the database realm, and whether it is the logged-in account.
 * It also adds roles, permissions and realm label keys. The activate and deactivate posts set the
 * user's active flag and redirect back to the detail page.
 */
package com.lordeTia.web.identity;

import com.aspectworks.awf.page.Page;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.realm.SecurityRealmProvider;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.web.AbstractFilterableController;
import com.lordeTia.web.AwfUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.settings.SettingsController;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/settings/user")
@Breadcrumb(url = "/settings/user", key = "breadcrumb.settings.users", parent = SettingsController.class)
public class UserController extends AbstractFilterableController {

	/**
	 * Sort column used when the filter arrives with no ordering.
	 */
	public static final String DEFAULT_ORDER_COLUMN = "username";

	@Autowired
	private UserService userService;
	@Autowired
	private SecurityRealmProvider securityRealmProvider;
	@Autowired
	private UserControllerSupport userControllerSupport;

	/**
	 * The mapping names no method, so any HTTP method on /settings/user reaches this handler. The
	 * filter is bound from the request parameters.
	 */
	@RequestMapping
	public String showUsersPage(@ModelAttribute LordeTiaFilter filter, ModelMap model) {
		initFilter(filter);

		model.addAttribute("securityRealm", securityRealmProvider.getPrimary());
		Page<UserEntity> users = userService.findByFilter(filter);
		model.addAttribute("users", users);

		// Adds a "roles" map from user entity id to that user's merged role names for the current
		// page.
		userControllerSupport.initRoles(model, users);

		return "user.list";
	}

	@GetMapping("/{id}")
	@Breadcrumb(url = "/settings/user/{userId}", key = "breadcrumb.settings.users.detail", parent = UserController.class)
	public String showDetailPage(@PathVariable Long id, ModelMap model) {

		UserEntity user = userService.findById(id);
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Database-realm membership decides both the deactivate button and the change-password
		// button.
		boolean isInternalDbUser = user.getSecurityRealms().contains(SecurityRealm.DATABASE);

		// Deactivation is disabled when the shown user is the logged-in account or is not a
		// database-realm user. An admin viewing their own page therefore cannot deactivate
		// themselves.
		String deactivateUserButtonState = AwfUtils.isComponentDisabled(auth.getName().equals(user.getUsername()) || !isInternalDbUser);
		model.addAttribute("deactivateUserButtonState", deactivateUserButtonState);

		userControllerSupport.initRolesAndPermissions(model, user);

		// The change-password button is enabled for database-realm users and read-only for
		// everyone else.
		String changePasswordButtonState = AwfUtils.getEnabledOrReadonlyState(isInternalDbUser);
		model.addAttribute("changePasswordButtonState", changePasswordButtonState);
		model.addAttribute("userId", id);
		model.addAttribute("isLdapUser", user.getSecurityRealms().contains(SecurityRealm.LDAP));
		model.addAttribute("user", user);
		model.addAttribute("timezoneId", user.getTimezone().getID());
		// Passes label keys instead of enum names so the view can localize each realm the user
		// belongs to.
		model.addAttribute("userSecurityRealmsKeys",
			user.getSecurityRealms().stream().map(SecurityRealm::getLabelKey).collect(Collectors.toList()));

		return "user.detail";
	}

	/**
	 * Sets the active flag to true and redirects to the detail page, so a refresh repeats the GET
	 * instead of the POST.
	 */
	@PostMapping(value = "/{id}", params = "action=activateUser")
	public String activateUser(@PathVariable Long id) {
		userService.activateUser(id, true);
		return "redirect:/settings/user/" + id;
	}

	/**
	 * The same flow as activation, but with the flag set to false.
	 */
	@PostMapping(value = "/{id}", params = "action=deactivateUser")
	public String deactivateUser(@PathVariable Long id) {
		userService.activateUser(id, false);
		return "redirect:/settings/user/" + id;
	}

	/**
	 * Fills in username ordering only when the filter has none, so a sort the user chose is kept.
	 */
	@Override
	protected void setOrderClause(LordeTiaFilter filter) {
		if (filter.getOrderBy() == null) {
			filter.setOrderBy(new String[]{DEFAULT_ORDER_COLUMN});
		}
	}

}
