/*
 * Holds a source column's type name, an optional length and an array flag. toString renders
 * "name(length)" when a length is set and only the name otherwise, for example "string(40)".
 */
package com.lordeTia.service.mirror.dialect.dataType;

public class SnowDataType extends AbstractDataType {

	private boolean isArray;

	public SnowDataType(String type) {
		super(type, null);
		isArray = false;
	}

	public SnowDataType(String type, Integer length, boolean isArray) {
		super(type, length);
		this.isArray = isArray;
	}

	/**
	 * isArray keeps its field default of false here.
	 */
	public SnowDataType() {
		super(null, null);
	}

	public boolean isArray() {
		return isArray;
	}

	@Override
	public String toString() {
		if (getLength() != null) {
			return getTypeName() + "(" + getLength() + ")";
		}
		return getTypeName();
	}

	public String toStringDebug() {
		return "type=" + getTypeName() + ", length=" + getLength() + ", isArray=" + isArray;
	}

	/**
	 * Reference columns are modelled as a non-array string; a null maxLength prints as just
	 * "string".
	 */
	public static SnowDataType referenceColumnDatatype(Integer maxLength) {
		return new SnowDataType("string", maxLength, false);
	}
}
