package com.lordeTia.web.message;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

/**
 * Simple message utils component.
 *
 */
@Component
public class ErrorMessageUtils {

	private final MessageSourceAccessor messages;

	/**
	 * Constructor for simple object with injected messages.
	 *
	 * @param messages instance of messages.
	 */
	public ErrorMessageUtils(MessageSourceAccessor messages) {
		this.messages = messages;
	}

	/**
	 * Gets all validation errors from given {@code bindingResult} as English only messages.
	 *
	 * @param bindingResult instance of binding result to parse the errors from.
	 *
	 * @return list of all error messages.
	 */
	public List<String> getEnglishErrors(BindingResult bindingResult) {
		// Sized by all errors, but only field errors with a code are added, so global errors never
		// appear. The list is empty when there are no errors.
		List<String> errors = new ArrayList<>(bindingResult.getErrorCount());

		if (bindingResult.hasErrors()) {
			for (FieldError error : bindingResult.getFieldErrors()) {
				if (error.getCode() != null) {
					// Tags are stripped before entities are unescaped, so "&lt;b&gt;" ends up as
					// the literal text "<b>" instead of being removed.
					errors.add(StringEscapeUtils.unescapeHtml4(messages.getMessage(error.getCode(), error.getArguments()).replaceAll("\\<.*?\\>", "")));
				}
			}
		}

		return errors;
	}
}
