/*
 * Makes the validated field required, meaning non-null and not an empty string, only when the
 * compared field is ViewSynchronizationType.INCREMENTAL.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractCompareRule;
import com.lordeTia.domain.snow.ViewSynchronizationType;

public class RequiredIfIncrementalLoadSynchronizationIsSelectedRule extends AbstractCompareRule {

	@Override
	protected boolean doValidate(Object toValidate, Object otherFiledValue) {
		// Identity check: the compared value must be the enum constant itself.
		if (ViewSynchronizationType.INCREMENTAL ==  otherFiledValue) {
			return toValidate != null && !"".equals(toValidate);
		}
		return true;
	}
}
