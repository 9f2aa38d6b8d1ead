/*
 * A form DTO for list elements, with just a column name and position.
 */
package com.lordeTia.dto;

public class FormListElementDto extends FormElementDto {

	public FormListElementDto(String columnName, Integer position) {
		this.columnName = columnName;
		this.position = position;
	}
}
