package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.ValidationException;
import com.aspectworks.awf.validation.rules.AbstractCompareRule;
import com.lordeTia.web.wizard.datatest.DatabaseConnectionInfo;
import com.lordeTia.web.wizard.form.OracleConnectionChoice;

public class SidOrServiceNameRequiredRule extends AbstractCompareRule {
	private String radioChoice; //path to field storing user choice: SID or Service Name
	private Object radioChoiceValue; //user choice: SID or Service Name

	public Object getRadioChoiceValue() {
		return radioChoiceValue;
	}

	public void setRadioChoiceValue(Object radioChoiceValue) {
		this.radioChoiceValue = radioChoiceValue;
	}

	public String getRadioChoice() {
		return radioChoice;
	}

	public void setRadioChoice(String radioChoice) {
		this.radioChoice = radioChoice;
	}

	/**
	 * The choice must be resolved before super.validateInternal, because doValidate reads
	 * radioChoiceValue.
	 */
	@Override
	protected void validateInternal(ValidationContext ctx) {
		Object validatedObject = ctx.get(1);
		//evaluate user choice: SID or Service Name
		try {
			// If the choice property cannot be resolved, the object is cast to
			// DatabaseConnectionInfo, and a null service selects SID.
			this.radioChoiceValue = getNestedPropertyResolver().getNestedProperty(validatedObject, this.radioChoice);
		} catch (ValidationException ex) {
			//there's no field with user choice - no need to choose SID or Service Name
			//evaluate radio choice automatically
			this.radioChoiceValue = ((DatabaseConnectionInfo) validatedObject).getService() == null
					? OracleConnectionChoice.SID
					: OracleConnectionChoice.SERVICE_NAME;
		}
		super.validateInternal(ctx);
	}

	/**
	 * SERVICE_NAME requires the compare field, SID requires the validated property, and any other
	 * choice fails. The comparison is by identity, so only the enum constants match.
	 */
	@Override
	protected boolean doValidate(Object propertyValue, Object otherFieldValue) {
		if (OracleConnectionChoice.SERVICE_NAME == this.radioChoiceValue) {
			return otherFieldValue != null && !"".equals(otherFieldValue);
		} else if (OracleConnectionChoice.SID == this.radioChoiceValue) {
			return propertyValue != null && !"".equals(propertyValue);
		} else {
			return false;
		}
	}
}
