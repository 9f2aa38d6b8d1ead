/*
 * Loads a user by username from the UserDao and turns it into Spring Security user details,
 * rejecting users that belong only to realms other than DATABASE. Authorities come from the
 * permissions of each of the user's roles, each prefixed with "ROLE_", and role names are passed
 * along beside them. getRolesAndPermissions uses the same lookup and authority building but does
 * no realm check.
 */
package com.lordeTia.security;

import com.aspectworks.awf.security.policy.spring.FrameworkUserDetails;
import com.lordeTia.dao.identity.UserDao;
import com.lordeTia.domain.identity.PermissionEntity;
import com.lordeTia.domain.identity.RoleEntity;
import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.roles.RolesAndPermissions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

/**
 * User details service which accesses the database.
 */
public class LordeTiaDatabaseUserDetailsService implements LordeTiaUserDetailsService {
	@Autowired
	private UserDao userDao;

	@SuppressWarnings("nullness")
	@Override
	@Transactional(readOnly = true)
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		UserEntity user = loadUserFromDatabase(username);

		// A user counts as a database user when the realm set is null or empty, or when it
		// contains DATABASE. A user whose only realm is another one fails this check.
		boolean isInternalDbUser = user.getSecurityRealms() == null || user.getSecurityRealms().isEmpty() ||
				user.getSecurityRealms().contains(SecurityRealm.DATABASE);
		if (!isInternalDbUser) {
			// A user that exists but belongs to another realm gets this exception instead of
			// UsernameNotFoundException.
			throw new NotInternalDatabaseUser("The user '" + username + " ' belongs to some other security realm " +
					"(" + user.getSecurityRealms() + ")");
		}

		return buildUserFromUserEntity(user);
	}

	@SuppressWarnings("nullness")
	@Override
	public RolesAndPermissions getRolesAndPermissions(String username) throws UsernameNotFoundException {
		UserEntity user = loadUserFromDatabase(username);
		// There is no realm check here, so any stored user gets its role names and permission
		// authorities.
		return new RolesAndPermissions(user.getRolesNames(), prepareGrantedAuthorities(user.getRoles()));
	}

	@SuppressWarnings("nullness")
	private UserEntity loadUserFromDatabase(String username) throws UsernameNotFoundException {
		// A null from the DAO is the only not-found signal, and it becomes the
		// UsernameNotFoundException that UserDetailsService callers expect.
		UserEntity user = userDao.findByUsername(username);
		if (user == null) {
			throw new UsernameNotFoundException("User with the name '" + username + "' not found.");
		}
		return user;
	}

	private FrameworkUserDetails buildUserFromUserEntity(UserEntity user) {
		// The realm on the result is always DATABASE, whatever the entity lists, and the enabled
		// flag comes from isActive.
		return new LordeTiaUserDetails(user.getUsername(), user.getPassword(),
				LordeTiaUserDetails.UserIsEnabled.fromBoolean(user.isActive()), user.getTimezone(),
				prepareGrantedAuthorities(user.getRoles()), user.getRolesNames(), SecurityRealm.DATABASE);
	}

	@SuppressWarnings("nullness")
	private Set<GrantedAuthority> prepareGrantedAuthorities(Collection<RoleEntity> roles) {
		// A null or empty role collection gives an empty set. Because this is a set, a permission
		// granted by two roles yields one authority.
		Set<GrantedAuthority> authorities = new HashSet<GrantedAuthority>();
		if (roles != null && !roles.isEmpty()) {
			for (RoleEntity group : roles) {
				if (group != null) {
					addPermissions(group.getPermissions(), authorities);
				}
			}
		}
		return authorities;
	}

	@SuppressWarnings("nullness")
	private void addPermissions(Collection<PermissionEntity> permissions,
			Set<GrantedAuthority> authorities) {
		if (permissions != null && !permissions.isEmpty()) {
			for (PermissionEntity permission : permissions) {
				addPermissionToSet(authorities, permission);
			}
		}
	}

	@SuppressWarnings("nullness")
	private void addPermissionToSet(Set<GrantedAuthority> grantedAuthoritiesSet, PermissionEntity permission) {
		if (permission != null) {
			// The prefix lets permissions satisfy role checks, so a permission named EDIT becomes
			// the authority "ROLE_EDIT".
			grantedAuthoritiesSet.add(new SimpleGrantedAuthority("ROLE_" + permission.getPermissionName()));
		}
	}

	/**
	 * Sets user DAO.
	 * 
	 * @param userDao user DAO
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	@Override
	public boolean supports(Object type) {
		// This is an identity comparison, which works for enum constants. Any other object,
		// including null, gives false.
		return type == SecurityRealm.DATABASE;
	}
}
