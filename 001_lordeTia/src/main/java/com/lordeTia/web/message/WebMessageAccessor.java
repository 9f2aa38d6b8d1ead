/*
 * Resolves message keys through the injected MessageSourceAccessor after every non-null argument
 * is passed through EscapeUtils.htmlEscape. Each overload funnels into the String[] variant:
 * Object[] arguments are first turned into strings, and a null default selects the accessor call
 * that takes no default.
 */
package com.lordeTia.web.message;

import com.aspectworks.awf.util.EscapeUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;

@Component
public class WebMessageAccessor {

	private final MessageSourceAccessor messages;

	@Autowired
	public WebMessageAccessor(MessageSourceAccessor messages) {
		this.messages = messages;
	}

	/**
	 * With no default, a missing key is handled by the two-argument accessor call itself.
	 */
	public String getMessage(String messageKey, String[] args, String defaultMessage) {
		if(defaultMessage == null) {
			return messages.getMessage(messageKey, escapeArgs(args));
		}
		return messages.getMessage(messageKey, escapeArgs(args), defaultMessage);
	}

	public String getMessage(String messageKey) {
		return getMessage(messageKey, ArrayUtils.EMPTY_STRING_ARRAY, null);
	}

	public String getMessage(String messageKey, String... args) {
		return getMessage(messageKey, args, null);
	}

	public String getMessage(String messageKey, Object[] args) {
		return getMessage(messageKey, args, null);
	}

	/**
	 * A null array becomes the shared empty array, which escapeArgs leaves untouched because its
	 * loop never runs.
	 */
	public String getMessage(String messageKey, Object[] args, String defaultValue) {
		if(args == null) {
			return getMessage(messageKey, ArrayUtils.EMPTY_STRING_ARRAY, defaultValue);
		}
		return getMessage(messageKey, castToStringArr(args), defaultValue);
	}

	/**
	 * Null elements stay null and the rest use toString, e.g. the Integer 5 becomes "5".
	 */
	private String[] castToStringArr(Object[] args) {
		String[] strArgs = new String[args.length];
		for (int i=0; i<args.length; i++) {
			if(args[i] == null) {
				strArgs[i] = null;
			} else {
				strArgs[i] = args[i].toString();
			}
		}
		return strArgs;
	}


	/**
	 * Escapes all args, that could be fetch to the error message. We do not want to allow XSS injection regardless those vulnerabilities should be processed in
	 * validator or etc.
	 */
	private String[] escapeArgs(String[] args) {
		// Elements are replaced in place and the same array is returned, so a String[] passed by a
		// caller holds the escaped values afterwards.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] != null) {
					args[i] = EscapeUtils.htmlEscape(args[i]);
				}
			}
		}

		return args;
	}
}
