/*
 * Maps a rotation type string to RotationType: "rotate" gives ROTATION and "extend" gives
 * EXTENSION, while null or any other value gives null.
 */
package com.lordeTia.ws.unmarshaller.generic.rotation;

import com.lordeTia.dto.snc.rotation.RotationType;
import com.lordeTia.ws.unmarshaller.generic.ValueUnmarshaller;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RotationTypeValueUnmarshaller implements ValueUnmarshaller<RotationType> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private static final Map<String, RotationType> ROTATION_TYPE_MAPPING = Map.of(
			"rotate", RotationType.ROTATION,
			"extend", RotationType.EXTENSION);

	@Nullable
	@Override
	public RotationType unmarshal(final String value) {
		// Required because containsKey on a Map.of map throws NullPointerException for a null key.
		if (value == null) {
			return null;
		}

		// Matching is exact and case-sensitive; an unknown value is logged and mapped to null
		// instead of failing the parse.
		if (!ROTATION_TYPE_MAPPING.containsKey(value)) {
			logger.info("Unknown rotation type: {}", value);
			return null;
		}

		return ROTATION_TYPE_MAPPING.get(value);
	}

}
