/*
 * Adapts a PropertiesAccessor to Spring's StringValueResolver by passing each bean string to
 * resolvePlaceholders. With PropertiesAccessorImpl, placeholders that cannot be resolved are left
 * untouched instead of causing a failure.
 */
package com.lordeTia.system.properties;

import org.springframework.util.StringValueResolver;

/**
 * Resolves placeholders in string values through a {@link PropertiesAccessor}.
 */
public class LordeTiaStringValueResolver implements StringValueResolver {
	private final PropertiesAccessor propertiesAccessor;

	public LordeTiaStringValueResolver(PropertiesAccessor propertiesAccessor) {
		this.propertiesAccessor = propertiesAccessor;
	}

	@Override
	public String resolveStringValue(String strVal) {
		return propertiesAccessor.resolvePlaceholders(strVal);
	}
}
