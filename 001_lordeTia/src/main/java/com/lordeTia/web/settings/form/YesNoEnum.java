/*
 * Enumerates a yes/no choice as two localizable constants, each pairing a message key with a
 * boolean; fromBoolean maps a boolean back to its constant, and the display text is held on each
 * constant through the LocalizedEnum setter.
 */
package com.lordeTia.web.settings.form;

import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.service.LordeTiaException;

public enum YesNoEnum implements LocalizedEnum {
	ENABLED("application.settings.generalSettings.yesNoEnum.yes",true),
	DISABLED("application.settings.generalSettings.yesNoEnum.no",false);

	private final String label;
	private final boolean value;
	/**
	 * Not final: setDisplayValue changes the single instance of the constant, so the text is seen
	 * by every holder of that constant.
	 */
	private String displayValue;

	YesNoEnum(String label, boolean value) {
		this.label = label;
		this.value = value;

	}

	/**
	 * Scans the constants for a matching value; since ENABLED holds true and DISABLED false, every
	 * boolean finds one and the exception is not reached.
	 */
	public static YesNoEnum fromBoolean(boolean value){
		for(YesNoEnum enabledDisabledEnum: YesNoEnum.values()){
			if(enabledDisabledEnum.value == value){
				return enabledDisabledEnum;
			}
		}
		throw new LordeTiaException("Could not find YesNoEnum for boolean value '"+value+"'.");
	}

	public String getName() {
		return name();
	}

	public String getLabel() {
		return label;
	}

	public boolean getValue() {
		return value;
	}

	@Override
	public String getRbKey() {
		return label;
	}

	@Override
	public String getDisplayValue() {
		return displayValue;
	}

	@Override
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	@Override
	public String getEnumName() {
		return name();
	}
}
