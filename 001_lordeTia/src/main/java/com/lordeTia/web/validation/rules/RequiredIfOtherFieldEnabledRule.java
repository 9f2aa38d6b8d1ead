/*
 * Makes the validated field required only while the compared field is Boolean true, and gives the
 * form the matching CSS class from the same compared property.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.JavaScriptRule;
import com.aspectworks.awf.validation.rules.AbstractCompareRule;

import java.util.Map;

public class RequiredIfOtherFieldEnabledRule extends AbstractCompareRule implements JavaScriptRule {

	@Override
	protected boolean doValidate(Object valueValidate, Object otherFieldValue) {
		//validated field is required if enabled
		if(otherFieldValue instanceof Boolean && ((Boolean) otherFieldValue).booleanValue()) {
			return ((Boolean) otherFieldValue).booleanValue() && valueValidate != null && !"".equals(valueValidate);
		}
		return true;
	}

	public String getCssClass(Object command) {
		Object value = null;
		if (command != null) {
			value = getNestedPropertyResolver().getNestedProperty(command, getCompareProperty());
		}
		// Any value that is not a Boolean, including null or the string "true", yields
		// not-required.
		return value instanceof Boolean && ((Boolean) value).booleanValue() ? "required" : "not-required";

	}

	public Map<String, String> getConfigMap() {
		return null;
	}
}
