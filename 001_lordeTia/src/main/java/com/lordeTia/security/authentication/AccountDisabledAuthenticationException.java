/*
 * Authentication failure for a disabled account that doubles as a message source entry: its fixed
 * localization key, with the username as the only argument, lets a MessageSource render localized
 * text.
 */
package com.lordeTia.security.authentication;

import org.springframework.context.MessageSourceResolvable;
import org.springframework.security.core.AuthenticationException;

public class AccountDisabledAuthenticationException extends AuthenticationException implements MessageSourceResolvable {

	private static final String LOCALIZATION_KEY = "com.lordeTia.security.authentication.AccountDisabledAuthenticationException";

	private final String username;

	public AccountDisabledAuthenticationException(String username, String msg) {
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

}
