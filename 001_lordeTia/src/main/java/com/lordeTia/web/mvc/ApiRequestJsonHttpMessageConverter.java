/*
 * Reads JSON request bodies only while ApiCall.isApiRequest() is true, using a mapper that rejects
 * unknown properties. It never writes, so responses are left to the other converters.
 */
package com.lordeTia.web.mvc;

import com.lordeTia.web.api.ApiCall;

import org.jspecify.annotations.Nullable;
import org.springframework.core.ResolvableType;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.JacksonJsonHttpMessageConverter;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Json message converter for reading API requests. Reads only during API requests and fails on unknown properties. Doesn't support message writing.
 */
public class ApiRequestJsonHttpMessageConverter extends JacksonJsonHttpMessageConverter {

	public ApiRequestJsonHttpMessageConverter(JsonMapper jsonMapper) {
		// Builds a new mapper from the given one's settings with FAIL_ON_UNKNOWN_PROPERTIES on, so
		// a body field with no matching property makes reading fail.
		super(jsonMapper.rebuild().enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build());
	}

	@Override
	public boolean canRead(Class<?> clazz, @Nullable MediaType mediaType) {
		// This check runs first, so outside API requests the media type is never examined.
		return ApiCall.isApiRequest() && super.canRead(clazz, mediaType);
	}

	@Override
	public boolean canRead(ResolvableType type, @Nullable MediaType mediaType) {
		return ApiCall.isApiRequest() && super.canRead(type, mediaType);
	}

	@Override
	public boolean canWrite(Class<?> clazz, @Nullable MediaType mediaType) {
		return false;
	}

	@Override
	public boolean canWrite(ResolvableType targetType, Class<?> valueClass, @Nullable MediaType mediaType) {
		return false;
	}

}
