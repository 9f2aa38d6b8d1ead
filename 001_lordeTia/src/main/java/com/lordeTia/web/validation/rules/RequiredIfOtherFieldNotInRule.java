package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.JavaScriptRule;
import com.aspectworks.awf.validation.rules.AbstractCompareRule;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Returns true if either:
 * the field has a valid (not null and not empty) value, or
 * the compare field's value (case-insensitive) is one of the values not requiring validation
 */
public class RequiredIfOtherFieldNotInRule extends AbstractCompareRule implements JavaScriptRule {

	private Set<String> valuesNotRequiringValidation = Set.of();

	@Override
	protected boolean doValidate(Object valueValidate, Object otherFieldValue) {
		// Both the compare value and the configured entries are lowercased with the default
		// locale, so "MySQL" matches "mysql".
		String otherFieldStringValue = null;
		if (otherFieldValue != null) {
			otherFieldStringValue = otherFieldValue.toString().toLowerCase();
		}
		//valid if compare field's value is in set or field has valid value
		return otherFieldStringValue != null && valuesNotRequiringValidation.contains(otherFieldStringValue)
				|| (valueValidate != null && !"".equals(valueValidate));
	}

	public void setValuesNotRequiringValidation(String value) {
		if (value != null) {
			// Entries are lowercased but not trimmed, so "Oracle, MySQL" gives {"oracle","
			// mysql"}.
			valuesNotRequiringValidation = Arrays.stream(value.split(","))
					.filter(Objects::nonNull)
					.map(String::toLowerCase)
					.collect(Collectors.toSet());
		}
	}

	/**
	 * A null command, a null value or a value outside the set gives "required".
	 */
	public String getCssClass(Object command) {
		if (command != null) {
			Object value = getNestedPropertyResolver().getNestedProperty(command, getCompareProperty());
			if (value != null && valuesNotRequiringValidation.contains(value.toString().toLowerCase())) {
				return "not-required";
			}
		}
		//validated field is required if compare property value not in 'valuesNotRequiringValidation'
		return "required";

	}

	public Map<String, String> getConfigMap() {
		return null;
	}
}
