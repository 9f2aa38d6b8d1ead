package com.lordeTia.security;

import com.aspectworks.awf.security.policy.Principal;
import com.aspectworks.awf.security.policy.spring.FrameworkUserDetails;
import com.lordeTia.domain.identity.SecurityRealm;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.security.core.GrantedAuthority;

/**
 * {@link FrameworkUserDetails} implementation.
 */
public class LordeTiaUserDetails extends FrameworkUserDetails {
	/**
	 * The username and the timezone are the only fields that can change after construction,
	 * through setUsername and setTimezone.
	 */
	private String username;
	private final String password;

	private TimeZone timezone;

	/**
	 * The set is stored as given, not copied, and getAuthorities returns this same reference.
	 */
	private final Set<GrantedAuthority> grantedAuthorities;
	/**
	 * The class owns this set. Constructor input and addRoles are copied into it, and duplicates
	 * collapse.
	 */
	private final Set<String> roles = new HashSet<String>();
	private final SecurityRealm securityRealm;
	private final boolean enabled;

	/**
	 * Constructor.
	 * 
	 * @param username
	 *            the username of the user contained within the object
	 * @param password
	 *            the password of the user contained within the object
	 * @param userIsEnabled
	 *            enum, whether the user contained within the object is enabled or disabled
	 * @param timezone
	 *            timezone of the user
	 * @param grantedAuthorities
	 *            the granted authorities (permissions) of the user contained within the object
	 * @param roles
	 *            the user roles
	 * @param securityRealm
	 *            the security realm.
	 */
	public LordeTiaUserDetails(String username, String password,
			UserIsEnabled userIsEnabled, TimeZone timezone,
			Set<GrantedAuthority> grantedAuthorities,
			Collection<String> roles, SecurityRealm securityRealm) {
		this.username = username;
		this.password = password;
		this.timezone = timezone;
		this.grantedAuthorities = grantedAuthorities;
		this.securityRealm = securityRealm;
		// Null roles leave the set empty rather than null.
		if (roles != null) {
			this.roles.addAll(roles);
		}
		// Only YES enables the user. NO or a null value gives a disabled user.
		this.enabled = userIsEnabled == UserIsEnabled.YES;
	}

	public Collection<GrantedAuthority> getAuthorities() {
		return grantedAuthorities;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getUsername() {
		return this.username;
	}

	/**
	 * Sets the username.
	 *
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public boolean isEnabled() {
		return this.enabled;
	}

	public Principal getPrincipal() {
		throw new UnsupportedOperationException("Not implemented yet");
	}

	/**
	 * Gets the timezone of the user.
	 * 
	 * @return timezone of the user
	 */
	public TimeZone getTimezone() {
		return timezone;
	}

	/**
	 * Sets the timezone.
	 *
	 * @param timezone the timezone to set
	 */
	public void setTimezone(TimeZone timezone) {
		this.timezone = timezone;
	}

	/**
	 * Adds the given collection of roles to the list of roles of the user.
	 * 
	 * @param toAdd the roles that need to be added
	 */
	public void addRoles(Collection<String> toAdd) {
		if (toAdd != null) {
			roles.addAll(toAdd);
		}
	}

	/**
	 * Returns a copy of the set of roles the user is associated with.
	 * 
	 * @return set of roles the user is associated with
	 */
	public Set<String> getRoles() {
		// Changes to the returned set do not affect this user. Use addRoles to extend the roles.
		return new HashSet<String>(roles);
	}

	/**
	 * Returns the user security realm.
	 * 
	 * @return the user security realm
	 */
	public SecurityRealm getSecurityRealm() {
		return securityRealm;
	}

	/**
	 * Enumeration of disabled/enabled user states.
	 */
	public enum UserIsEnabled {
		/**
		 * User enabled.
		 */
		YES,
		/**
		 * User disabled.
		 */
		NO;

		/**
		 * Converts a boolean enabled value into enum.
		 * 
		 * @param bool
		 *            boolean value
		 * @return enabled enum value
		 */
		public static UserIsEnabled fromBoolean(boolean bool) {
			return bool ? YES : NO;
		}
	}
}
