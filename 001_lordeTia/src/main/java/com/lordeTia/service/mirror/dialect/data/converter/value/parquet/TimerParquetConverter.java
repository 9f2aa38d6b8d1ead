/*
 * Spring component for timer values, built the same way as the glide duration converter. Its flag
 * comes from lordeTia.mirrorTable.storeTimerAsNumber (default false). The inherited convertValue
 * reads the flag on every call, so a true value stores epoch milliseconds and a false value
 * delegates to the qualified date-time converter.
 */
package com.lordeTia.service.mirror.dialect.data.converter.value.parquet;

import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;
import com.lordeTia.util.SncDateHelper;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TimerParquetConverter extends AbstractParquetDurationConverter {

	@Value("${lordeTia.mirrorTable.storeTimerAsNumber:false}")
	private boolean enabled;

	public TimerParquetConverter(@Qualifier("dateTimeToParquetConverter") ValueConverter<Object> dateTimeToParquetConverter, SncDateHelper sncDateHelper, MirrorDbConfiguration mirrorDbConfiguration) {
		super(dateTimeToParquetConverter, sncDateHelper, mirrorDbConfiguration);
	}

	@Override
	protected boolean isEnabled() {
		return enabled;
	}

	/**
	 * Replaces the injected property value; the next convertValue call uses the new setting.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
