/*
 * Turns a duration string into seconds through the injected converter and returns it as a Long, or
 * null for null or empty input.
 */
package com.lordeTia.ws.unmarshaller.generic.rotation;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;
import com.lordeTia.ws.unmarshaller.generic.ValueUnmarshaller;

import jakarta.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RotationDurationValueUnmarshaller implements ValueUnmarshaller<Long> {

	private final ValueConverter<String> timerAndGlideDurationToSecondsConverter;

	@Autowired
	public RotationDurationValueUnmarshaller(final ValueConverter timerAndGlideDurationToSecondsConverter) {
		this.timerAndGlideDurationToSecondsConverter = timerAndGlideDurationToSecondsConverter;
	}

	@Nullable
	@Override
	public Long unmarshal(final String value) {
		// Empty text is treated like null, so a blank duration element yields no value instead of
		// reaching the converter.
		if (value == null || "".equals(value)) {
			return null;
		}

		return Long.valueOf(timerAndGlideDurationToSecondsConverter.convertValue(value));
	}

}
