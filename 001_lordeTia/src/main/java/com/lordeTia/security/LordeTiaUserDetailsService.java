package com.lordeTia.security;

import com.lordeTia.security.roles.RolesAndPermissions;
import com.lordeTia.service.strategy.GenericStrategy;

import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The interface of the service providing the {@link LordeTiaUserDetails}s.
 */
public interface LordeTiaUserDetailsService
		extends UserDetailsService, GenericStrategy {

	/**
	 * Provides the basic info about a specified user.
	 * 
	 * @param username
	 *            the username of the user whose role and permissions are to be returned
	 * @return the role and permissions
	 * @throws UsernameNotFoundException
	 *             if the user could not be found
	 */
	RolesAndPermissions getRolesAndPermissions(String username)
			throws UsernameNotFoundException;

}
