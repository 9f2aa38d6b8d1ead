/*
 * Makes the validated field required when the compared field's string form is in a configured
 * comma-separated set; getCssClass applies the same membership test to the form object so the page
 * marks the field the same way.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.JavaScriptRule;
import com.aspectworks.awf.validation.rules.AbstractCompareRule;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class RequiredIfOtherFieldInRule extends AbstractCompareRule implements JavaScriptRule {

	private Set<String> allowedValues = Set.of();

	@Override
	protected boolean doValidate(Object valueValidate, Object otherFieldValue) {
		String otherFieldStringValue = null;
		if (otherFieldValue != null) {
			otherFieldStringValue = otherFieldValue.toString();
		}
		//validated field is required if field's value in set
		return !allowedValues.contains(otherFieldStringValue) || (valueValidate != null && !"".equals(valueValidate));
	}

	public void setAllowedValues(String value) {
		if (value != null) {
			// Pieces are not trimmed and split drops trailing empty ones, so "A, B" gives {"A", "
			// B"} and a value of B never matches.
			allowedValues = Arrays.stream(value.split(","))
					.filter(Objects::nonNull)
					.collect(Collectors.toSet());
		}
	}

	public String getCssClass(Object command) {
		Object value = null;
		if (command != null) {
			// A null command leaves value null, which yields not-required.
			value = getNestedPropertyResolver().getNestedProperty(command, getCompareProperty());
		}
		//validated field is required if compare property value in 'allowedValues'
		return value != null && allowedValues.contains(value.toString()) ? "required" : "not-required";

	}

	public Map<String, String> getConfigMap() {
		return null;
	}
}
