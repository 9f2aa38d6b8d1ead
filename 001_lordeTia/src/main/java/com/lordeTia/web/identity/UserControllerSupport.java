/*
 * Gathers a user's roles and permissions from the user-details service of each security realm and
 * turns them into localized, sorted, comma-joined text for the views. The strategy lookup picks
 * the service for a realm. Names are localized through the "role.name." and
 * "role.permission.name." message keys, falling back to the raw name. The database realm is always
 * queried, LDAP only for LDAP users, and SSO roles come from the current session only when the
 * shown user is the logged-in one. A failure inside a realm service call is logged at info level
 * and leaves that realm's sets empty.
 */
package com.lordeTia.web.identity;

import com.aspectworks.awf.page.Page;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.LordeTiaSecurityUtils;
import com.lordeTia.security.LordeTiaUserDetails;
import com.lordeTia.security.LordeTiaUserDetailsService;
import com.lordeTia.security.roles.RolesAndPermissions;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.ui.ModelMap;

@Component
public class UserControllerSupport {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private MessageSourceAccessor mssgs;
	@Autowired
	private Strategy strategy;

	/**
	 * Publishes four strings: database roles, LDAP roles, SSO roles and the merged permissions of
	 * all realms queried.
	 */
	public void initRolesAndPermissions(ModelMap model, UserEntity user) {
		LocalizedStringRolesPerRealmAndPermissions rolesAndPermissions = loadLocalizedRolesAndPermissions(model, user);
		model.addAttribute("roles", rolesAndPermissions.getRolesDbCsv());
		model.addAttribute("rolesLdap", rolesAndPermissions.getRolesLdapCsv());
		model.addAttribute("rolesSso", rolesAndPermissions.getRolesSsoCsv());
		model.addAttribute("permissions", rolesAndPermissions.getPermissionsCsv());
	}

	/**
	 * Loads all localized user roles per security realm
	 *
	 * @param user to get roles for
	 * @param securityRealm for which are roles and permissions loaded
	 * @return all localized user roles per security realm
	 */
	public Set<String> loadLocalizedRolesByRealm(UserEntity user, SecurityRealm securityRealm) {
		// A TreeSet keeps the localized names sorted and unique. Permissions returned by the
		// service are ignored here, and any exception from the service call leaves the set empty.
		Set<String> roles = new TreeSet<>();

		LordeTiaUserDetailsService userDetailService = strategy.find(securityRealm, LordeTiaUserDetailsService.class);
		try {
			RolesAndPermissions rolesAndPermissions = userDetailService.getRolesAndPermissions(user.getUsername());
			roles.addAll(localizeRoles(rolesAndPermissions.getRoles()));
		} catch (Exception e) {
			logger.info("Failed to load roles for '{}'", user.getUsername(), e);
		}

		return roles;
	}

	public void initRoles(ModelMap model, Page<UserEntity> users) {
		// The map is sized to the page's total item count with load factor 1.
		Map<Long, String> rolesPerUser = new HashMap<>(users.getTotalItems(), 1);
		for (UserEntity user : users) {
			LocalizedStringRolesPerRealmAndPermissions rolesAndPermissions = loadLocalizedRolesAndPermissions(model, user);
			// Roles from all realms are merged for the list view. For example, database {Admin}
			// plus LDAP {Admin, Viewer} gives "Admin, Viewer".
			rolesPerUser.put(user.getEntityId(), rolesAndPermissions.getRolesFromAllRealmsAsCsv());
		}
		model.addAttribute("roles", rolesPerUser);
	}

	/**
	 * @param model
	 *            {@link ModelMap} object with the users
	 * @param user
	 *            for which we are getting the roles
	 */
	private LocalizedStringRolesPerRealmAndPermissions loadLocalizedRolesAndPermissions(ModelMap model, UserEntity user) {
		// Roles stay separate per realm, but permissions from every realm queried go into one
		// shared set.
		LocalizedStringRolesPerRealmAndPermissions result = new LocalizedStringRolesPerRealmAndPermissions();

		LocalizedRolesAndPermissions localizedRolesAndPermissions = loadLocalizedRolesAndPermissionsByRealm(user, SecurityRealm.DATABASE);
		result.rolesDb.addAll(localizedRolesAndPermissions.getRoles());
		result.permissions.addAll(localizedRolesAndPermissions.getPermissions());

		// LDAP is queried only for users in the LDAP realm. For everyone else rolesLdap stays
		// null.
		if (user.getSecurityRealms().contains(SecurityRealm.LDAP)) {
			LocalizedRolesAndPermissions localizedRolesAndPermissionsLdap = loadLocalizedRolesAndPermissionsByRealm(user, SecurityRealm.LDAP);
			result.addLdapRoles(localizedRolesAndPermissionsLdap.getRoles());
			result.permissions.addAll(localizedRolesAndPermissionsLdap.getPermissions());
		}

		boolean isSsoUser = user.getSecurityRealms().contains(SecurityRealm.SSO);
		if (isSsoUser) {
			// SSO roles are not fetched from a service. They come from the current session's user
			// details, so they are known only for the logged-in user, and other SSO users keep
			// rolesSso null.
			LordeTiaUserDetails currentUserDetails = LordeTiaSecurityUtils.getCurrentUserDetails();
			String loggedInUsername = SecurityContextHolder.getContext().getAuthentication().getName();
			// Objects.equals compares the names without a separate null check.
			boolean isLoggedInUser = Objects.equals(loggedInUsername, user.getUsername());

			if (isLoggedInUser) {
				result.addSsoRoles(localizeRoles(currentUserDetails.getRoles()));
				result.permissions.addAll(localizePermissions(currentUserDetails.getAuthorities()));
			}
		}

		return result;
	}

	private LocalizedRolesAndPermissions loadLocalizedRolesAndPermissionsByRealm(UserEntity user, SecurityRealm securityRealm) {
		Set<String> roles = new TreeSet<>();
		Set<String> permissions = new TreeSet<>();

		// The strategy lookup sits outside the try, so a failed lookup propagates. Only a failing
		// service call is logged and yields empty sets.
		LordeTiaUserDetailsService userDetailService = strategy.find(securityRealm, LordeTiaUserDetailsService.class);
		try {
			RolesAndPermissions rolesAndPermissions = userDetailService.getRolesAndPermissions(user.getUsername());
			roles.addAll(localizeRoles(rolesAndPermissions.getRoles()));
			permissions.addAll(localizePermissions(rolesAndPermissions.getPermissions()));
		} catch (Exception e) {
			logger.info("Failed to load roles for '{}'", user.getUsername(), e);
		}

		return new LocalizedRolesAndPermissions(roles, permissions);
	}

	private Set<String> localizeRoles(Collection<String> roles) {
		Set<String> localizedRoles = new TreeSet<>();
		for (String role : roles) {
			// For example, role "ADMIN" looks up "role.name.ADMIN" and falls back to "ADMIN" when
			// no message exists. Two roles whose localized text is identical collapse into one
			// entry.
			localizedRoles.add(mssgs.getMessage("role.name." + role, role));
		}
		return localizedRoles;
	}

	private Set<String> localizePermissions(Collection<GrantedAuthority> permissions) {
		Set<String> localizedPermissions = new TreeSet<>();
		for (GrantedAuthority permission : permissions) {
			// A null authority becomes "", so the lookup key is "role.permission.name." and the
			// fallback is an empty string.
			String authority = permission.getAuthority() != null ? permission.getAuthority() : "";
			localizedPermissions.add(mssgs.getMessage("role.permission.name." + authority, authority));
		}
		return localizedPermissions;
	}

	/**
	 * rolesDb and permissions always exist. rolesLdap and rolesSso stay null until their add
	 * method runs, which shows that the realm was not loaded for this user.
	 */
	public static class LocalizedStringRolesPerRealmAndPermissions {
		private final Set<String> rolesDb = new TreeSet<>();
		private Set<String> rolesLdap;
		private Set<String> rolesSso;
		private final Set<String> permissions = new TreeSet<>();

		private void addLdapRoles(Set<String> rolesToAdd) {
			this.rolesLdap = addAll(rolesLdap, rolesToAdd);
		}

		private void addSsoRoles(Set<String> rolesToAdd) {
			this.rolesSso = addAll(rolesSso, rolesToAdd);
		}

		/**
		 * Creates the TreeSet on first use, so a realm's set exists only once roles have been
		 * added for it.
		 */
		private Set<String> addAll(Set<String> current, Set<String> toAdd) {
			if (current == null) {
				current = new TreeSet<>();
			}
			current.addAll(toAdd);
			return current;
		}

		public String getRolesDbCsv() {
			return StringUtilsExtension.join(rolesDb, ", ");
		}

		public String getRolesLdapCsv() {
			return StringUtilsExtension.join(rolesLdap, ", ");
		}

		public String getRolesSsoCsv() {
			return StringUtilsExtension.join(rolesSso, ", ");
		}

		/**
		 * Each realm set goes through nullSafeCollection because the LDAP and SSO sets can be
		 * null. The union is sorted and free of duplicates.
		 */
		public String getRolesFromAllRealmsAsCsv() {
			Set<String> roles = new TreeSet<>();
			roles.addAll(CollectionUtils.nullSafeCollection(rolesDb));
			roles.addAll(CollectionUtils.nullSafeCollection(rolesLdap));
			roles.addAll(CollectionUtils.nullSafeCollection(rolesSso));
			return StringUtilsExtension.join(roles, ", ");
		}

		public String getPermissionsCsv() {
			return StringUtilsExtension.join(permissions, ", ");
		}
	}

	public static class LocalizedRolesAndPermissions {

		private final Set<String> roles = new TreeSet<>();
		private final Set<String> permissions = new TreeSet<>();

		/**
		 * Copies the given sets into this holder's own TreeSets, so later changes to the arguments
		 * do not reach it.
		 */
		public LocalizedRolesAndPermissions(Set<String> roles, Set<String> permissions) {
			this.roles.addAll(roles);
			this.permissions.addAll(permissions);
		}

		/**
		 * Returns the internal set itself, so callers that add to it change this holder.
		 */
		public Set<String> getRoles() {
			return roles;
		}

		public Set<String> getPermissions() {
			return permissions;
		}

		/**
		 * Joins the sorted roles with ", ".
		 */
		public String getRolesAsCsv() {
			return StringUtilsExtension.join(roles, ", ");
		}

		public String getPermissionsAsCsv() {
			return StringUtilsExtension.join(permissions, ", ");
		}
	}

}
