package com.lordeTia.security;

import com.aspectworks.awf.security.policy.spring.FrameworkUserDetails;
import com.aspectworks.awf.security.policy.spring.SecurityUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.security.core.GrantedAuthority;

/**
 * Static utility methods for accessing {@link LordeTiaUserDetails}.
 */
public final class LordeTiaSecurityUtils {
	private LordeTiaSecurityUtils() {
		super();
	}

	/**
	 * Returns the {@link LordeTiaUserDetails} of the current user of the application.
	 * 
	 * @return the {@link LordeTiaUserDetails} of the current user of the application.
	 * @throws IllegalStateException - when the current user is not a {@link LordeTiaUserDetails}, but something else
	 */
	public static LordeTiaUserDetails getCurrentUserDetails() throws IllegalStateException {
		FrameworkUserDetails userDetails = SecurityUtils.getUserDetails();

		// A null result also fails instanceof, so callers get IllegalStateException instead of
		// null when no LordeTia user is present.
		if (!(userDetails instanceof LordeTiaUserDetails)) {
			throw new IllegalStateException("User details " + userDetails + " is not instance of LordeTiaUserDetails.");
		}

		return (LordeTiaUserDetails) userDetails;
	}
	
	/**
	 * Returns the user login of the current user of the application.
	 * 
	 * @return the user login of the current user of the application.
	 * @throws IllegalStateException - when the current user is not a {@link LordeTiaUserDetails}, but something else
	 */
	public static String getCurrentUserLogin() {
		return getCurrentUserDetails().getUsername();
	}

	/**
	 * Checks if user has given role.
	 * 
	 * @param roleName role name which we are checking
	 * @return true if user has role 'roleName', else false.
	 */
	public static boolean hasRole(String roleName) {
		LordeTiaUserDetails user = getCurrentUserDetails();
		// The user cannot be null here because the lookup above throws instead. Null or empty
		// authorities return false.
		if (user != null && CollectionUtils.isNotEmpty(user.getAuthorities())) {
			for (GrantedAuthority authority : user.getAuthorities()) {
				// The match is exact and case-sensitive with no prefix added, so callers must pass
				// the full name, e.g. "ROLE_REPORT" for authorities built from permissions.
				if (authority.getAuthority().equals(roleName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks if a user is currently logged in.
	 * 
	 * @return true if a user is currently logged in
	 */
	public static boolean isUserLoggedIn() {
		return SecurityUtils.isUserLoggedIn();
	}

}
