/*
 * Resolves the local user for an external login and enforces realm rules on it. The base class
 * calls loadUser before or after the external check. When a local account is required, loadUser
 * rejects missing or disabled accounts and attaches this realm to an account that lacks it. In
 * every case it rejects a local user whose realms exclude this one. A null user passes when no
 * account is required, and createUser can then add one. createUser builds a password-less user for
 * this realm and reloads it through loadUser; postProcessAuthResult hands both principal and
 * details to the enhancer.
 */
package com.lordeTia.security.authentication;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.security.LoginTimezoneHolder;
import com.lordeTia.security.ldap.UserDetailsEnhancer;
import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.web.identity.form.UserForm;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.Authentication;

/**
 * AuthenticationProvider that is able to load an internal LordeTia user.
 * <p>
 * The authentication itself is delegated to the wrapped authentication provider.
 */
public abstract class UserLoadingAuthenticationProvider extends ExternalAuthenticationProvider {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final SecurityRealm securityRealm;

	private final UserService userService;

	private final UserDetailsEnhancer userDetailsEnhancer;

	private final boolean requireLocalAccountToLogin;

	@Autowired
	public UserLoadingAuthenticationProvider(AuthenticationProvider authenticationProvider, SecurityRealm securityRealm, UserService userService, UserDetailsEnhancer userDetailsEnhancer, boolean createUserInInternalDatabase, boolean requireLocalAccountToLogin) {
		super(authenticationProvider, createUserInInternalDatabase);
		this.securityRealm = securityRealm;
		this.userService = userService;
		this.userDetailsEnhancer = userDetailsEnhancer;
		this.requireLocalAccountToLogin = requireLocalAccountToLogin;
	}

	@Override
	protected UserEntity loadUser(String username) {
		// look up the local user by username
		UserEntity user = userService.findByUsername(username);

		// first check of the potential LordeTia local user
		if (requireLocalAccountToLogin && user == null) {
			throw new LocalAccountRequiredAuthenticationException(username, "Cannot login as " + username + ". " +
					"Users are allowed to login only if a matching account exists in configuration database.");
		}

		// user cannot be null here when a local account is required, because that case threw
		// above; without the requirement a null user skips these checks.
		if (requireLocalAccountToLogin && !user.isActive()) {
			throw new DisabledException("Cannot login as " + username + ". The matching account in LordeTia's configuration database is disabled.");
		}

		// For a required account, a missing realm is added rather than rejected, and the entity is
		// reloaded so the check below sees the change.
		if (requireLocalAccountToLogin && !user.getSecurityRealms().contains(securityRealm)) {
			// add the security realm as the background user
			UserEntity finalUser = user;
			// This runs as the background user; the lambda needs the effectively final copy
			// because user is reassigned below.
			new RunAsBackgroundUserCallback().run(() -> userService.addSecurityRealm(finalUser.getEntityId(), securityRealm));
			// reload the user entity
			user = userService.findByUsername(username);
		}

		// second, reject a user of another security realm with the same username
		if (user != null && !user.getSecurityRealms().contains(securityRealm)) {
			// This is reached when no local account is required, or when the reloaded user still
			// lacks this realm.
			String message = "Cannot login as " + username + " - non-" + securityRealm + " user with the same username already exists in the internal database.";
			logger.info(message);
			throw new IncorrectSecurityRealmAuthenticationException(message);
		}

		return user;
	}

	@Override
	protected UserEntity createUser(String username) {
		var userForm = new UserForm();
		userForm.setUsername(username);
		// The new user's timezone is whatever LoginTimezoneHolder holds for this login.
		userForm.setTimezone(LoginTimezoneHolder.get());
		userForm.setSecurityRealm(Collections.singletonList(securityRealm));
		userForm.setSetPassword(false);

		// create the user as the background user
		new RunAsBackgroundUserCallback().run(() -> userService.createUser(userForm));
		// Reloading through loadUser applies the same realm checks to the newly created user.
		return loadUser(username);
	}

	@Override
	protected Authentication postProcessAuthResult(UserEntity user, Authentication authenticationResult) {
		userDetailsEnhancer.postProcess(user, authenticationResult.getPrincipal());
		userDetailsEnhancer.postProcess(user, authenticationResult.getDetails());
		return authenticationResult;
	}
}
