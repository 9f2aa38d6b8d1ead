/*
 * Resolves test messages by first trying the key under a wizard-specific prefix and then the bare
 * key.
 */
package com.lordeTia.web.wizard.datatest;

import com.lordeTia.web.message.WebMessageAccessor;

import org.springframework.context.NoSuchMessageException;

public class TestMessageAccessor {

	private final WebMessageAccessor webMessageAccessor;

	public TestMessageAccessor(WebMessageAccessor webMessageAccessor) {
		this.webMessageAccessor = webMessageAccessor;
	}

	public String getMessage(String messageKey, Object... args) {
		return get(messageKey, args);
	}

	/**
	 * For example, accessDenied is looked up first as
	 * application.wizard.serviceNow.testConnection.accessDenied. If that is missing, it is looked
	 * up as accessDenied, with the key itself passed as the third argument.
	 */
	public String get(String messageKey, Object... args) {
		try {
			return webMessageAccessor.getMessage("application.wizard.serviceNow.testConnection." + messageKey, args);
		} catch (NoSuchMessageException e) {
			return webMessageAccessor.getMessage(messageKey, args, messageKey);
		}
	}
}
