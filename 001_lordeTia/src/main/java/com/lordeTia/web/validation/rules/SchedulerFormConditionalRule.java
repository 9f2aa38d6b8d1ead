package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.ValidatorReferenceRule;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.web.synchronization.form.SchedulerForm;

import org.springframework.util.ObjectUtils;

public class SchedulerFormConditionalRule extends ValidatorReferenceRule {

	private SchedulerDefinitionType type;
	private LoadExecutionType fullLoadType;            // full load type, to add to valid types

	@Override
	protected void validateInternal(ValidationContext ctx) {
		Object object = ctx.get();

		// The two checks are alternatives, so when both the scheduler type and the execution type
		// match, the referenced validator still runs only once.
		if (object instanceof SchedulerForm) {
			SchedulerDefinitionType schedulerType = ((SchedulerForm) object).getSchedulerType();
			// A null scheduler type never triggers validation, even when no type is configured.
			if (schedulerType != null && ObjectUtils.nullSafeEquals(type, schedulerType)) {
				super.validateInternal(ctx);
				return;
			}

			LoadExecutionType loadExecutionType = ((SchedulerForm) object).getExecutionType();
			if (loadExecutionType != null && ObjectUtils.nullSafeEquals(fullLoadType, loadExecutionType)) {
				super.validateInternal(ctx);
			}
		}
	}

	public void setType(SchedulerDefinitionType type) {
		this.type = type;
	}

	public void setFullLoadType(LoadExecutionType fullLoadType) {
		this.fullLoadType = fullLoadType;
	}

}
