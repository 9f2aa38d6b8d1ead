package com.lordeTia.service.mirror.dialect.dataType;

/**
 * DataTypeConverter is an interface that provides a method for converting between SnowDataType and MirrorDataType.
 */
public interface DataTypeConverter {

	/**
	 * Converts the snow data type to the corresponding mirror data type.
	 *
	 * @param snowDataType The snow data type to be converted.
	 * @param columnName The name of the column.
	 * @param customTypeMapping (Optional) Custom type mapping.
	 * @param converterOptions (Optional) Data type converter options.
	 * @return The mirror data type.
	 */
	MirrorDataType convert(SnowDataType snowDataType, String columnName, String customTypeMapping, DataTypeConverterOptions converterOptions);

}
