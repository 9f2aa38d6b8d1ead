/*
 * Tri-state setting of SYSTEM, ENABLED or DISABLED, with parsing helpers and a mapping to the
 * settings form's PropertyEnum. Its display text is set on the constants at runtime.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.dao.filter.LocalizedEnum;
import com.lordeTia.web.settings.form.PropertyEnum;

import jakarta.annotation.Nullable;

public enum Option implements LocalizedEnum {
	SYSTEM, ENABLED, DISABLED;

	private static final String KEY_PREFIX = "application.domain.sync.option.";

	/**
	 * Current localized string value for enum item from corresponding resource bundle.
	 */
	private String displayValue;

	public String getName() {
		return name();
	}

	public static Option getDefault() {
		return Option.ENABLED;
	}

	public String getRbKey() {
		return KEY_PREFIX + name();
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getEnumName() {
		return this.name();
	}

	@Nullable
	public static Option valueOfCaseIgnoring(String name) {
		if (name == null) {
			return null;
		}

		return Option.valueOf(name.toUpperCase());
	}

	/**
	 * Uses toString without case folding, so the text must match a constant exactly.
	 */
	public static Option parse(final Object object) {
		if (object == null) {
			throw new IllegalArgumentException("Cannot parse null object.");
		}

		return Option.valueOf(object.toString());
	}

	/**
	 * The default is used only for null; unknown text still throws.
	 */
	public static Option parseOrDefault(Object object, Option defaultValue) {
		return object != null ? Option.valueOf(object.toString()) : defaultValue;
	}

	/**
	 * ENABLED maps to YES and DISABLED to NO; SYSTEM and any other case map to SYSTEM.
	 */
	public PropertyEnum toPropertyEnum() {
		PropertyEnum pe;
		switch (this) {
		case ENABLED:
			pe = PropertyEnum.YES;
			break;
		case DISABLED:
			pe = PropertyEnum.NO;
			break;
		case SYSTEM:
		default:
			pe = PropertyEnum.SYSTEM;
			break;
		}
		return pe;
	}
}
