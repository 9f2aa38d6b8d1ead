/*
 * Passes only a non-empty collection or array; null fails and any other type is rejected with an
 * exception.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractSimpleRule;

import java.util.Collection;

public class NonEmptyCollectionRequiredRule extends AbstractSimpleRule {

	@Override
	protected boolean doValidate(Object toValidate) {
		if (toValidate == null) {
			return false;
		} else if (toValidate instanceof Collection) {
			return !((Collection<?>) toValidate).isEmpty();
		} else if (toValidate.getClass().isArray()) {
			// Arrays are read through an Object[] cast, so this branch expects arrays of
			// references.
			return ((Object[]) toValidate).length > 0;
		} else {
			throw new IllegalArgumentException("Object to validate must be a collection.");
		}
	}
}
