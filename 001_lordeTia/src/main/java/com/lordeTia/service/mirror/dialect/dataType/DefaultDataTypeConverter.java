package com.lordeTia.service.mirror.dialect.dataType;

import com.lordeTia.mirrordb.conversion.definition.ConversionKey;
import com.lordeTia.mirrordb.conversion.definition.ConversionMap;
import com.lordeTia.mirrordb.conversion.definition.ConverterDefinitions;
import com.lordeTia.mirrordb.conversion.definition.FallbackDefinition;
import com.lordeTia.mirrordb.dialect.DialectException;
import com.lordeTia.mirrordb.dialect.SynapseIndexType;
import com.lordeTia.service.logging.TypeConversionLogger;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.Assert;

/**
 * DefaultDataTypeConverter is a class that implements the DataTypeConverter interface and provides a default implementation for converting between SnowDataType and MirrorDataType.
 */
public class DefaultDataTypeConverter implements DataTypeConverter {

	private static final Logger logger = LoggerFactory.getLogger(DefaultDataTypeConverter.class);
	private static final int SHORT_TABLE_NAME_DEFAULT_MAX_LENGTH = 80;
	private static final int SHORT_FIELD_NAME_DEFAULT_MAX_LENGTH = 80;

	@Autowired
	@Qualifier("embeddedConverterDefinitions")
	private ConverterDefinitions defaultConverterDefinitions;

	@Autowired(required = false)
	@Qualifier("embeddedConverterDefinitionsMaxVarcharSupported")
	private ConverterDefinitions converterDefinitionsMaxVarcharSupported;

	@Autowired
	private TypeConversionLogger typeConversionLogger;

	@Override
	public MirrorDataType convert(SnowDataType snowType, String columnName, String mapping, DataTypeConverterOptions converterOptions) {
		Assert.notNull(snowType, "SnowDataType cannot be null.");
		Assert.hasLength(snowType.getTypeName(), "SnowDataType.name cannot be null or empty string.");

		final boolean useMaxVarcharSupportedConverter = useMaxVarcharSupportedConverter(converterOptions);
		final ConverterDefinitions converterDefinitions = useMaxVarcharSupportedConverter ? converterDefinitionsMaxVarcharSupported : defaultConverterDefinitions;
		typeConversionLogger.start(snowType, columnName, mapping, useMaxVarcharSupportedConverter ? "maxVarcharSupported" : "default");

		if (mapping != null) {
			final MirrorDataType mirrorDataType = new MirrorDataType(mapping);
			typeConversionLogger.usingCustomMapping(mirrorDataType);
			return mirrorDataType;
		}

		fixUntrustedSnowDataTypes(snowType);

		MirrorDataType mirrorType = null;
		if (!snowType.isArray()) {
			if (mirrorType == null) {
				typeConversionLogger.convertingWithColumnName();
				mirrorType = convertWithColumnName(converterDefinitions.getConversionMaps(), snowType, columnName);
			}
			if (mirrorType == null) {
				typeConversionLogger.convertingWithoutColumnName();
				mirrorType = convertWithoutColumnName(converterDefinitions.getConversionMaps(), snowType);
			}
		}

		if (mirrorType == null) {
			mirrorType = getFallback(converterDefinitions.getFallbacks(), snowType);
		}

		if (mirrorType == null) {
			throw new DialectException("Unknown data type \"" + snowType + "\"");
		}

		mirrorType = adjust(mirrorType, converterOptions);
		typeConversionLogger.finished(mirrorType);
		return mirrorType;
	}

	/**
	 * Adjusts the MirrorDataType based on the provided DataTypeConverterOptions.
	 * The default implementation returns the type unchanged.
	 * 
	 * @param mirrorType the MirrorDataType to be adjusted
	 * @param converterOptions the DataTypeConverterOptions containing adjustment settings
	 * @return the adjusted MirrorDataType
	 */
	protected MirrorDataType adjust(MirrorDataType mirrorType, DataTypeConverterOptions converterOptions) {
		return mirrorType;
	}

	/**
	 * Determines whether to use the converter definitions that support max VARCHAR length based on the provided DataTypeConverterOptions.
	 * 
	 * @param converterOptions the DataTypeConverterOptions containing the settings for data type conversion.
	 * @return true if the max VARCHAR supported converter should be used, false otherwise.
	 */
	private boolean useMaxVarcharSupportedConverter(DataTypeConverterOptions converterOptions) {
		return converterDefinitionsMaxVarcharSupported != null && converterOptions != null && converterOptions.synapseIndexType().map(SynapseIndexType::supportsVarcharMax).orElse(false);
	}

	/**
	 * Converts the SnowDataType to a MirrorDataType using the provided column name and a list of conversion maps.
	 * 
	 * @param conversionMaps the list of ConversionMap objects to use for the conversion
	 * @param snowType the SnowDataType to be converted
	 * @param columnName the name of the column to be converted
	 * @return the converted MirrorDataType, or null if no matching conversion map is found
	 */
	private MirrorDataType convertWithColumnName(List<ConversionMap> conversionMaps, SnowDataType snowType, String columnName) {
		for (ConversionMap conversionMap : conversionMaps) {
			ConversionKey conversionKey = new ConversionKey(snowType.getTypeName(), columnName);
			typeConversionLogger.converting(conversionKey);

			MirrorDataType mirrorType = conversionMap.get(conversionKey);
			typeConversionLogger.converted(mirrorType);
			if (mirrorType != null) {
				return mirrorType;
			}
		}

		return null;
	}

	/**
	 * Converts a SnowDataType to a MirrorDataType without considering the column name.
	 * 
	 * @param conversionMaps a list of ConversionMap objects representing the possible data type conversions
	 * @param snowType the SnowDataType to be converted
	 * @return the MirrorDataType that corresponds to the given SnowDataType, or null if no conversion is found
	 */
	private MirrorDataType convertWithoutColumnName(List<ConversionMap> conversionMaps, SnowDataType snowType) {
		for (ConversionMap conversionMap : conversionMaps) {
			String conversionKey = snowType.getTypeName();
			typeConversionLogger.converting(conversionKey);

			MirrorDataType mirrorType = conversionMap.getMappingWithoutName(conversionKey);
			typeConversionLogger.converted(mirrorType);
			if (mirrorType != null) {
				return mirrorType;
			}
		}

		return null;
	}

	/**
	 * Gets the fallback MirrorDataType for the given SnowDataType. If no fallback matches, it returns the type of the last fallback definition.
	 * 
	 * @param fallbacks the list of FallbackDefinition objects to search for a matching fallback
	 * @param snowType the SnowDataType for which to find the fallback MirrorDataType
	 * @return a MirrorDataType that matches the given SnowDataType, the type of the last fallback definition if no match is found,
	 *         or null if there are no fallbacks
	 */
	private MirrorDataType getFallback(List<FallbackDefinition> fallbacks, SnowDataType snowType) {
		if (fallbacks == null || fallbacks.isEmpty()) {
			typeConversionLogger.noFallbacksFound();
			return null;
		}

		for (FallbackDefinition fallback : fallbacks) {
			typeConversionLogger.convertingUsingFallback(fallback);
			MirrorDataType mirrorType = fallback.getMatchingMirrorType(snowType);
			typeConversionLogger.converted(mirrorType);
			if (mirrorType != null) {
				return mirrorType;
			}
		}

		final FallbackDefinition fallbackDefinition = fallbacks.getLast();
		typeConversionLogger.convertingUsingFallback(fallbackDefinition);
		return fallbackDefinition.getMirrorDataType();
	}

	/**
	 * Sets the converter definitions for the DefaultDataTypeConverter.
	 * 
	 * @param converterDefinitions the ConverterDefinitions to use for the conversion process
	 */
	public void setConverterDefinitions(ConverterDefinitions converterDefinitions) {
		this.defaultConverterDefinitions = converterDefinitions;
	}

	/**
	 * Raises the length of untrusted ServiceNow data types ("short_table_name" and "short_field_name")
	 * to a default minimum length.
	 * 
	 * @param snowType the SnowDataType object representing the data type to be fixed
	 */
	private void fixUntrustedSnowDataTypes(SnowDataType snowType) {
		if (snowType != null && "short_table_name".equals(snowType.getTypeName())) {
			// The reported length is usually smaller than the real values need.
			fixUntrustedColumn(snowType, SHORT_TABLE_NAME_DEFAULT_MAX_LENGTH);
		} else if (snowType != null && "short_field_name".equals(snowType.getTypeName())) {
			// The reported length is usually smaller than the real values need.
			fixUntrustedColumn(snowType, SHORT_FIELD_NAME_DEFAULT_MAX_LENGTH);
		}
	}

	/**
	 * Sets the length of an untrusted ServiceNow data type to the specified default length
	 * when the length is missing or smaller than that value.
	 *
	 * @param snowDataType the SnowDataType object representing the column data type
	 * @param defaultMaxLength the minimum length to set for the column
	 */
	private void fixUntrustedColumn(SnowDataType snowDataType, int defaultMaxLength) {
		if (snowDataType != null && (snowDataType.getLength() == null || snowDataType.getLength() < defaultMaxLength)) {
			logger.debug("Set length of {} to {} because the length is usually bigger than {}", snowDataType.getTypeName(), defaultMaxLength, snowDataType.getLength());
			snowDataType.setLength(defaultMaxLength);
			typeConversionLogger.fixedUntrustedLength(snowDataType);
		}
	}

	@Override
	public String toString() {
		String description = getClass().getSimpleName() + ": \n" + defaultConverterDefinitions.toString();
		if(converterDefinitionsMaxVarcharSupported != null) {
			description += "\n" + converterDefinitionsMaxVarcharSupported.toString();
		}
		return description;
	}
}
