package com.lordeTia.service.mirror.dialect.dataType;

import java.util.Objects;

/**
 * MirrorDataType is the data type the MirrorDatabase uses for the Table creation.
 */
public class MirrorDataType extends AbstractDataType {

	/** A column definition appended after the type. */
	private final String columnDefinition;
	private final String afterLengthAttribute;

	/** The precision defines the number of digits that are stored for values.  */
	private final Integer precision;

	/** The scale defines the number of digits stored after the decimal point. */
	private final Integer scale;

	/** Whether a calendar should be used for values of this type. */
	private final boolean useCalendar;

	/** Defines whether this table column contains Date or DateTime values. */
	private final boolean isDatetime;

	public MirrorDataType(String typeName) {
		this(typeName, null);
	}

	public MirrorDataType(String typeName, Integer length) {
	    super(typeName, length);
	    columnDefinition = "";
	    afterLengthAttribute = "";
	    scale = null;
	    precision = null;
	    useCalendar = false;
		isDatetime = false;
	}

	public MirrorDataType(String typeName, Integer length, String afterLengthAttribute) {
		super(typeName, length);
		this.columnDefinition = "";
		this.afterLengthAttribute = Objects.requireNonNullElse(afterLengthAttribute, "");
		this.scale = null;
		this.precision = null;
		this.useCalendar = false;
		this.isDatetime = false;
	}

	public MirrorDataType(String typeName, Integer length, String afterLengthAttribute, String columnDefinition, boolean useCalendar, boolean isDatetime) {
		super(typeName, length);
		this.columnDefinition = Objects.requireNonNullElse(columnDefinition, "");
		this.afterLengthAttribute = Objects.requireNonNullElse(afterLengthAttribute, "");
		this.scale = null;
		this.precision = null;
		this.useCalendar = useCalendar;
		this.isDatetime = isDatetime;
	}

	public MirrorDataType(String typeName, Integer precision, Integer scale, String columnDefinition, boolean useCalendar, boolean isDatetime) {
		super(typeName, null);
		this.precision = precision;
		this.scale = scale;
		this.columnDefinition = Objects.requireNonNullElse(columnDefinition, "");
		this.afterLengthAttribute = "";
		this.useCalendar = useCalendar;
		this.isDatetime = isDatetime;
	}

	public MirrorDataType(String typeName, Integer length, String afterLengthAttribute, Integer precision, Integer scale, String columnDefinition, boolean useCalendar, boolean isDatetime) {
		super(typeName, length);
	    this.afterLengthAttribute = Objects.requireNonNullElse(afterLengthAttribute, "");
	    this.precision = precision;
	    this.scale = scale;
	    this.columnDefinition = Objects.requireNonNullElse(columnDefinition, "");
	    this.useCalendar = useCalendar;
		this.isDatetime = isDatetime;
	}

	public static MirrorDataType getDateTime(String typeName) {
		return new MirrorDataType(typeName, null, (String)null, (String)null, false, true);
	}

	public static MirrorDataType getDateTime(String typeName, int length) {
		return new MirrorDataType(typeName, length, (String)null, (String)null, false, true);
	}

	public static MirrorDataType getDateTimeAndUseCalendar(String typeName) {
		return new MirrorDataType(typeName, null, (String)null, (String)null, true, true);
	}

	/**
	 * Returns a column definition for the MirrorDataType with definitions.
	 * @return a column definition for the MirrorDataType.
	 */
	public String getColumnDefinition() {
		return this.columnDefinition;
	}

	/**
	 * Returns a precision, which defines the number of digits that are stored for values.
	 * @return a precision, which defines the number of digits that are stored for values.
	 */
	public Integer getPrecision() {
		return precision;
	}

	/**
	 * Returns a scale, which defines the number of digits stored after the decimal point.
	 * @return a scale, which defines the number of digits stored after the decimal point.
	 */
	public Integer getScale() {
		return scale;
	}

	/**
	 * Returns whether a calendar should be used for values of this type.
	 * @return UseCalendar
	 */
	public boolean getUseCalendar() {
		return useCalendar;
	}

	/**
	 * Returns whether this table column contains Date or DateTime values.
	 * @return isDateTime
	 */
	public boolean getIsDatetime() {
		return isDatetime;
	}

	public String getAfterLengthAttribute() {
		return afterLengthAttribute;
	}

	/**
	 * Returns a string representation of the MirrorDataType.
	 * @return a string representation of the MirrorDataType.
	 */
	@Override
	public String toString() {
		return this.toString(true);
	}

	/**
	 * Returns a string representation of the MirrorDataType without the column definition.
	 * @return a string representation of the MirrorDataType without the column definition
	 */
	public String toStringWithoutDefinition() {
		return this.toString(false);
	}

	/**
	 * Returns a string representation of the MirrorDataType, with or without
	 * the column definition.
	 *
	 * @param includeDefinition if true the column definition
	 *                          will be added if one exists
	 * @return a string representation of the MirrorDataType
	 */
	private String toString(boolean includeDefinition) {
		var colDefAppend = "";
		if (includeDefinition && !this.columnDefinition.isEmpty()) {
			colDefAppend += " " + this.columnDefinition;
		}

		if (getLength() != null) {
			String afterLength = "";
			if(this.afterLengthAttribute != null && !"".equals(this.afterLengthAttribute)) {
				afterLength = " " + this.afterLengthAttribute;
			}
			return getTypeName() + "(" + getLength() + afterLength + ")" + colDefAppend;
		} else if (this.precision != null && this.scale != null) {
			return getTypeName() + "(" + this.precision + "," + this.scale + ")" + colDefAppend;
		} else {
			return getTypeName() + colDefAppend;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result;
		if(columnDefinition != null) {
			result += this.columnDefinition.hashCode();
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MirrorDataType other = (MirrorDataType) obj;
		if (columnDefinition == null) {
			return other.columnDefinition == null;
		} else
			return columnDefinition.equals(other.columnDefinition);
	}

	public MirrorDataType withLength(Integer newLength) {
		return new MirrorDataType(getTypeName(), newLength, this.afterLengthAttribute, this.precision, this.scale, this.columnDefinition, this.useCalendar, this.isDatetime);
	}
	
	/**
	 * Returns a new MirrorDataType with the specified type name, based on the provided MirrorDataType.
	 *
	 * @param typeName the new type name to set for the MirrorDataType
	 * @param type the original MirrorDataType to base the new one on
	 * @return a new MirrorDataType with the specified type name
	 */
	public static MirrorDataType newWithChangedTypeName(String typeName, MirrorDataType type) {
		return new MirrorDataType(typeName, type.getLength(), type.getAfterLengthAttribute(), type.getPrecision(), type.getScale(), type.getColumnDefinition(), type.getUseCalendar(), type.getIsDatetime());
	}
}
