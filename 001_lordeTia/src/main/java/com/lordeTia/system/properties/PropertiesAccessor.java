package com.lordeTia.system.properties;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.core.env.PropertyResolver;

/**
 * Adds typed and defaulted lookups on top of Spring's PropertyResolver.
 */
public interface PropertiesAccessor extends PropertyResolver {


	List<String> getCsvPropertyAsList(String propertyName);

	Set<String> getCsvPropertyAsSet(String propertyName);

	<T> Optional<T> getOptionalProperty(String key, Class<T> resultValueClass);

	/**
	 * Returns the boolean value of the given property.
	 * @return {@code defaultValue} when property does not exist
	 */
	boolean getBooleanProperty(String key, boolean defaultValue);

	int getIntProperty(String key, int defaultValue);

	/**
	 * Returns the stored value with no placeholder or expression handling.
	 */
	String getPropertyWithUnresolvedPlaceholders(String key);

}
