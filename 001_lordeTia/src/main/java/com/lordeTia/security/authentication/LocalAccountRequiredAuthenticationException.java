/*
 * Authentication failure for a login refused because no matching local account exists. As a
 * message source entry it offers a fixed localization key with the username as the only argument,
 * and it also exposes the username to handlers.
 */
package com.lordeTia.security.authentication;

import org.springframework.context.MessageSourceResolvable;
import org.springframework.security.core.AuthenticationException;

public class LocalAccountRequiredAuthenticationException extends AuthenticationException implements MessageSourceResolvable {

	private static final String LOCALIZATION_KEY = "com.lordeTia.security.authentication.LocalAccountRequiredAuthenticationException";

	private final String username;

	public LocalAccountRequiredAuthenticationException(String username, String msg) {
		super(msg);
		this.username = username;
	}

	@Override
	public String[] getCodes() {
		return new String[]{LOCALIZATION_KEY};
	}

	@Override
	public Object[] getArguments() {
		return new Object[]{username};
	}

	public String getUsername() {
		return username;
	}
}
