/*
 * Runs the referenced validator only for a SchedulerDto whose type equals the configured type; any
 * other object, or a mismatched type, passes without checks.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.ValidatorReferenceRule;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.web.api.dto.SchedulerDto;

import org.springframework.util.ObjectUtils;

public class SchedulerConditionalRule extends ValidatorReferenceRule {

	private SchedulerDefinitionType type;

	@Override
	protected void validateInternal(ValidationContext ctx) {
		Object object = ctx.get();

		if (object instanceof SchedulerDto) {
			SchedulerDefinitionType schedulerType = ((SchedulerDto) object).getType();
			// nullSafeEquals treats two nulls as equal, so an unset type matches a DTO without a
			// type.
			if (ObjectUtils.nullSafeEquals(type, schedulerType)) {
				super.validateInternal(ctx);
			}
		}
	}

	public void setType(SchedulerDefinitionType type) {
		this.type = type;
	}
}
