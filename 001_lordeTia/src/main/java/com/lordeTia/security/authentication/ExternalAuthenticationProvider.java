/*
 * Runs an external login around a local user record. It loads the matching local user, delegates
 * the actual check to the wrapped provider, and on success creates a local user when none exists
 * and creation is enabled. It then lets the subclass adjust the result with that user. Subclasses
 * supply loading, creation and post-processing, while handleException decides whether an
 * authentication failure is rethrown or turned into a null result.
 */
package com.lordeTia.security.authentication;

import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.service.LordeTiaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public abstract class ExternalAuthenticationProvider extends DelegatingAuthenticationProvider implements AuthenticationProvider {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final boolean createUserInInternalDatabase;

	public ExternalAuthenticationProvider(AuthenticationProvider authenticationProvider, boolean createUserInInternalDatabase) {
		super(authenticationProvider);
		this.createUserInInternalDatabase = createUserInInternalDatabase;
	}

	@Override
	protected Authentication doAuthenticate(Authentication authentication) throws AuthenticationException {
		try {
			String username = authentication.getName();
			UserEntity user = null;

			// Only preload user if a username is given
			if (username != null && !"".equals(username)) {
				// Loading before the external check lets a loadUser rejection end the login
				// without contacting the external provider; such a rejection also goes through
				// handleException.
				user = loadUser(username);
			}

			// Authenticate user against the external provider
			Authentication authResult = super.doAuthenticate(authentication);

			// Load user before post-processing
			if (username == null || "".equals(username)) {
				// With no username up front, the name is taken from the external result, and the
				// user is loaded only now.
				username = authResult.getName();
				user = loadUser(username);
			}

			// Create user if required
			if (authResult.isAuthenticated() && user == null && createUserInInternalDatabase) {
				user = createUser(username);
			}

			// Finalize authentication result
			authResult = postProcessAuthResult(user, authResult);

			return authResult;
		} catch (BeansException e) {
			logger.info("External authentication provider was not initialized properly.", e);
			// Bean setup problems become a LordeTiaException, which is not an
			// AuthenticationException.
			throw new LordeTiaException("External authentication provider was not initialized properly. Please check configuration.");
		} catch (AuthenticationException e) {
			logger.info("Failed to authenticate.", e);
			if (handleException(e) == Continue.NO) {
				// A null result tells Spring's ProviderManager that this provider did not handle
				// the request.
				return null;
			} else {
				throw e;
			}
		}
	}

	protected abstract UserEntity createUser(String username);

	protected abstract UserEntity loadUser(String username);

	protected abstract Authentication postProcessAuthResult(UserEntity user, Authentication authenticationResult);

	protected Continue handleException(AuthenticationException e) {
		// defaults to YES
		return Continue.YES;
	}

	public enum Continue {
		YES,
		NO
	}
}
