/*
 * Turns a date-time string into a Parquet value. Null or empty input gives null. Any other input
 * is parsed by SncDateHelper and returned either as epoch milliseconds (a long) or as a string
 * re-formatted by the same helper, depending on the configured Parquet date-time format.
 */
package com.lordeTia.service.mirror.dialect.data.converter.value.parquet;

import com.lordeTia.service.mirror.dialect.data.converter.value.AbstractStringToDateConverter;
import com.lordeTia.service.mirror.migration.impl.parquet.ParquetConfig;
import com.lordeTia.service.mirror.migration.impl.parquet.ParquetDateTimeFormat;
import com.lordeTia.util.SncDateHelper;

import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class DateTimeToParquetConverter extends AbstractStringToDateConverter<Object> {

	private final SncDateHelper sncDateHelper;
	private final ParquetConfig parquetConfig;

	public DateTimeToParquetConverter(ParquetConfig parquetConfig, SncDateHelper sncDateHelper) {
		this.parquetConfig = parquetConfig;
		this.sncDateHelper = sncDateHelper;
	}

	@Override
	public Object convertValue(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}

		final Date date = sncDateHelper.parseDate(value);
		// Only TIMESTAMP_MILLIS yields a number. Every other format value falls through to
		// formatDate, so callers get a String.
		if (parquetConfig.getParquetDateTimeFormat() == ParquetDateTimeFormat.TIMESTAMP_MILLIS) {
			return date.getTime();
		} else {
			return sncDateHelper.formatDate(date);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
