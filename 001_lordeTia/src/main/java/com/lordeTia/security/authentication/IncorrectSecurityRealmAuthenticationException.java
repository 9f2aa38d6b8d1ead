/*
 * Authentication failure for a username held by a local user of another security realm, with or
 * without a cause.
 */
package com.lordeTia.security.authentication;

import org.springframework.security.core.AuthenticationException;

public class IncorrectSecurityRealmAuthenticationException extends AuthenticationException {

	public IncorrectSecurityRealmAuthenticationException(String msg, Throwable t) {
		super(msg, t);
	}

	public IncorrectSecurityRealmAuthenticationException(String msg) {
		super(msg);
	}
}
