/*
 * A form DTO for section elements, which also carry an internal type; the constants here name the
 * layout markers.
 */
package com.lordeTia.dto;

import java.util.List;

public class FormSectionElementDto extends FormElementDto {

	public static final String BEGIN_SPLIT = ".begin_split";
	public static final String SPLIT = ".split";
	public static final String END_SPLIT = ".end_split";
	public static final String FORMATTER = "formatter";
	/**
	 * Built by List.of, so it is immutable and any add or remove throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> FORM_LAYOUT_TYPES = List.of(BEGIN_SPLIT, SPLIT, END_SPLIT, FORMATTER);


	public FormSectionElementDto(String columnName, Integer position, String internalType) {
		this.columnName = columnName;
		this.position = position;
		this.internalType = internalType;
	}

	/**
	 * The three fields are set again after super(element), so they match the source whatever the
	 * parent copy does.
	 */
	public FormSectionElementDto(FormSectionElementDto element) {
		super(element);
		this.columnName = element.columnName;
		this.position = element.position;
		this.internalType = element.internalType;
	}
}
