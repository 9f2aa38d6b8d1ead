/*
 * Holds a type name and a nullable length and compares instances by both values, so they can serve
 * as map keys or set members.
 */
package com.lordeTia.service.mirror.dialect.dataType;

import java.util.Objects;

/**
 * A data type name with an optional length (null when the type has none).
 */
public abstract class AbstractDataType {

	private final String typeName;
	private Integer length;

	protected AbstractDataType(String typeName, Integer length) {
		this.typeName = typeName;
		this.length = length;
	}

	public String getTypeName() {
		return typeName;
	}

	public Integer getLength() {
		return length;
	}

	/**
	 * Length is part of hashCode, so set it before the object is used as a hash key.
	 */
	public void setLength(Integer length) {
		this.length = length;
	}

	@Override
	public int hashCode() {
		return Objects.hash(typeName, length);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class match: different subclasses with equal name and length stay unequal.
		if (obj == null || getClass() != obj.getClass())
			return false;
		AbstractDataType other = (AbstractDataType) obj;
		return Objects.equals(typeName, other.typeName) && Objects.equals(length, other.length);
	}
}
