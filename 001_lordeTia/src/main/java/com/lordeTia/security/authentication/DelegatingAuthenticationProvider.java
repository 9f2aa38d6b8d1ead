package com.lordeTia.security.authentication;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Base class to be extended by authentication providers that need to delegate
 * to another authentication provider.
 * <p>
 * This class should not allow the authentication to be processed with null
 * providers.
 */
public abstract class DelegatingAuthenticationProvider implements AuthenticationProvider {

	private final AuthenticationProvider authenticationProvider;

	/**
	 * A null provider is accepted here; the failure surfaces as IllegalArgumentException on the
	 * first authenticate or supports call.
	 */
	public DelegatingAuthenticationProvider(AuthenticationProvider authenticationProvider) {
		this.authenticationProvider = authenticationProvider;
	}

	/**
	 * Final so the null check always runs; subclasses change behaviour through doAuthenticate.
	 */
	@Override
	public final Authentication authenticate(Authentication authentication) throws AuthenticationException {
		if (authenticationProvider == null) {
			throw new IllegalArgumentException("Authentication provider cannot be null.");
		}

		return doAuthenticate(authentication);
	}

	/**
	 * Default implementation that delegates to {@link #authenticationProvider}
	 *
	 * @param authentication {@link Authentication} to authenticate.
	 * @return authenticated object.
	 * @throws AuthenticationException if authentication failed.
	 */
	protected Authentication doAuthenticate(Authentication authentication) throws AuthenticationException {
		return authenticationProvider.authenticate(authentication);
	}

	/**
	 * supports is always answered by the wrapped provider, whatever doAuthenticate does.
	 */
	@Override
	public final boolean supports(Class<?> authentication) {
		if (authenticationProvider == null) {
			throw new IllegalArgumentException("Authentication provider cannot be null.");
		}

		return authenticationProvider.supports(authentication);
	}
}
