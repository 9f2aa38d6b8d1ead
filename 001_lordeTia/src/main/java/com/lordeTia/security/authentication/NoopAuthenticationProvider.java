/*
 * Provider that refuses all use: both authenticate and supports throw a LordeTiaException naming
 * the auth type, so any call surfaces the configuration problem. A null auth type falls back to
 * the default label.
 */
package com.lordeTia.security.authentication;

import com.lordeTia.service.LordeTiaException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class NoopAuthenticationProvider implements AuthenticationProvider {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private static final String ERROR_MESSAGE_PATTERN = "%s connection has not been configured properly. Please, check the configuration.";

	private static final String DEFAULT_AUTH_TYPE = "A";

	private final String authType;

	public NoopAuthenticationProvider(String authType) {
		this.authType = Objects.requireNonNullElse(authType, DEFAULT_AUTH_TYPE);
	}

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		throw new LordeTiaException(String.format(ERROR_MESSAGE_PATTERN, authType));
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// The queried Authentication class is logged before failing, which shows what reached this
		// provider.
		logger.info("Supports class?: {}", authentication);
		throw new LordeTiaException(String.format(ERROR_MESSAGE_PATTERN, authType));
	}

}
