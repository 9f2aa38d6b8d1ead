package com.lordeTia.service.mirror.dialect.data.converter.value.parquet;

import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;
import com.lordeTia.util.SncDateHelper;

import java.util.Date;

/**
 * AbstractParquetDurationConverter
 * 
 * Abstract class for converting a duration value to a Parquet data type.
 */
public abstract class AbstractParquetDurationConverter implements ValueConverter<Object> {

	private final SncDateHelper sncDateHelper;
	private final ValueConverter<Object> dateTimeToParquetConverter;
	private final MirrorDbConfiguration mirrorDbConfiguration;

	public AbstractParquetDurationConverter(ValueConverter<Object> dateTimeToParquetConverter, SncDateHelper sncDateHelper, MirrorDbConfiguration mirrorDbConfiguration) {
		this.dateTimeToParquetConverter = dateTimeToParquetConverter;
		this.sncDateHelper = sncDateHelper;
		this.mirrorDbConfiguration = mirrorDbConfiguration;
	}

	/**
	 * Determines if the duration conversion is enabled.
	 * 
	 * @return A boolean indicating if the duration conversion is enabled.
	 */
	protected abstract boolean isEnabled();

	/**
	 * Converts the given string value to a Parquet duration value.
	 * 
	 * @param value The string value to be converted.
	 * @return The converted Parquet duration value.
	 */
	@Override
	public Object convertValue(String value) {
		if (!isEnabled()) {
			return dateTimeToParquetConverter.convertValue(tweakTimeZoneIfNeeded(value));
		} else if (value == null || value.isEmpty()) {
			return null;
		} else {
			final Date date = sncDateHelper.parseDate(value);
			return date.getTime();
		}
	}

	/**
	 * Tweaks the time zone of the given value if needed.
	 * 
	 * @param value The string value to be tweaked.
	 * @return The tweaked string value.
	 */
	private String tweakTimeZoneIfNeeded(String value) {
		String tweakedValue = value;
		if (!"UTC".equalsIgnoreCase(mirrorDbConfiguration.getDataTimeZoneAsString()) && value != null) {
			final Date date = sncDateHelper.parseDate(value);
			tweakedValue = sncDateHelper.formatDate(date, mirrorDbConfiguration.getDataTimeZone());
		}
		return tweakedValue;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
