/*
 * Validation rule that passes only when exactly one of the properties named by the
 * SnowEntityDefinitionType codes is non-null on the validated bean, read through a Spring
 * BeanWrapper. It also adds those property names to the error message arguments.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.MessageArgument;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractSimpleRule;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.util.StringUtilsExtension;

import java.util.List;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Validates if exactly one snow entity definition type property is set
 */
public class ExactlyOneSnowEntityTypeIsRequiredRule extends AbstractSimpleRule {

	public final List<String> propertiesToValidate = SnowEntityDefinitionType.getCodes();

	@Override
	protected boolean doValidate(Object toValidate) {
		int notNullFieldsCount = 0;
		BeanWrapper beanWrapper = new BeanWrapperImpl(toValidate);
		// Each code must be a readable bean property, or the BeanWrapper throws; e.g. values
		// (null, x, null) count 1 and pass, while (x, y, null) count 2 and fail.
		for (String property : propertiesToValidate) {
			Object fieldValue = beanWrapper.getPropertyValue(property);
			if (fieldValue != null) {
				notNullFieldsCount++;
			}
		}
		return notNullFieldsCount == 1;
	}

	@Override
	protected List<MessageArgument> getMessageArgs(ValidationContext ctx) {
		List<MessageArgument> args = super.getMessageArgs(ctx);
		args.add(new MessageArgument(args.size(), StringUtilsExtension.join(propertiesToValidate, ", ")));
		return args;
	}
}
