/*
 * Rotation modes for synchronization, with resource-bundle keys, the enabled and ignored checks,
 * and the subsets offered for user selection. DISABLED is kept as a deprecated alias that every
 * check treats the same as IGNORE.
 */
package com.lordeTia.domain.synchronization;

import com.lordeTia.dao.filter.LocalizedEnum;

import java.util.ArrayList;
import java.util.List;

public enum Rotation implements LocalizedEnum {

	TO_MULTIPLE_TABLES,
	TO_SINGLE_TABLE,
	/**
	 * @deprecated - use @{@link Rotation#IGNORE} instead.
	 */
	@Deprecated
	DISABLED,
	IGNORE,

	NOT_AVAILABLE;

	private static final String KEY_PREFIX = "application.domain.sync.rotation.";

	/**
	 * Current localized string value for enum item from corresponding resource bundle.
	 */
	private String displayValue;

	public String getName() {
		return name();
	}

	@Override
	public String getRbKey() {
		return KEY_PREFIX + name();
	}

	@Override
	public String getDisplayValue() {
		return displayValue;
	}

	@Override
	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getEnumName() {
		return this.name();
	}

	/**
	 * True only for TO_MULTIPLE_TABLES and TO_SINGLE_TABLE, because DISABLED, IGNORE and
	 * NOT_AVAILABLE are all excluded.
	 */
	public boolean isEnabled() {
		return !isIgnored(this) && this != NOT_AVAILABLE;
	}

	public static boolean isEnabledNullSafe(Rotation rotation) {
		return rotation != null && rotation.isEnabled();
	}

	/**
	 * A null argument returns false.
	 */
	public static boolean isIgnored(Rotation rotation) {
		return rotation == DISABLED || rotation == IGNORE;
	}

	/**
	 * Drops DISABLED and NOT_AVAILABLE and keeps declaration order, giving TO_MULTIPLE_TABLES,
	 * TO_SINGLE_TABLE, IGNORE. The capacity of all.length - 1 is 4, one more than the 3 kept.
	 */
	public static Rotation[] getUserSelectionValues() {
		Rotation[] all = Rotation.values();
		List<Rotation> result = new ArrayList<>(all.length - 1);
		for (Rotation rotation : all) {
			if (rotation != Rotation.DISABLED && rotation != NOT_AVAILABLE) {
				result.add(rotation);
			}
		}

		return result.toArray(new Rotation[0]);
	}

	public static Rotation[] getUserSelectionIgnoreOrSingleTable() {
		return new Rotation[] {Rotation.TO_SINGLE_TABLE, Rotation.IGNORE};
	}
}
