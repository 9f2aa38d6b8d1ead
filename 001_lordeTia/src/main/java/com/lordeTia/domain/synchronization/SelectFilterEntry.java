/*
 * Immutable select-filter option, serialized by Jackson with its name, localized display value and
 * condition type.
 */
package com.lordeTia.domain.synchronization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeTia.dao.filter.ConditionType;

public class SelectFilterEntry {

	private final String name;

	private final String displayValue;

	private final ConditionType type;

	public SelectFilterEntry(String name, String displayValue, ConditionType type) {
		super();
		this.name = name;
		this.displayValue = displayValue;
		this.type = type;
	}

	/**
	 * The name field is serialized under the JSON key "enumName", not "name".
	 */
	@JsonProperty("enumName")
	public String getEnumName() {
		return name;
	}

	@JsonProperty("displayValue")
	public String getDisplayValue() {
		return displayValue;
	}

	@JsonProperty("type")
	public ConditionType getType() {
		return type;
	}

}
