package com.lordeTia.service.mirror.dialect.dataType;

import java.util.Map;

/**
 * ColumnMappings
 *
 * Stores the type, name and order mappings of columns.
 * It extends the AbstractColumnMappings class.
 */
public class ColumnMappings extends AbstractColumnMappings {

	public ColumnMappings() {
		super();
	}

	public ColumnMappings(Map<String, String> mappings, Map<String, String> nameMappings, Map<String, Long> orderMappings) {
		super(mappings, nameMappings, orderMappings);
	}
}
