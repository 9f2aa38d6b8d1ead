/*
 * RefreshableBeansRegistry that stores nothing: writes are ignored and reads return empty
 * immutable collections, so callers such as EmbeddedContextHolder can register properties to no
 * effect.
 */
package com.lordeTia.restart;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoopRefreshableBeansRegistry implements RefreshableBeansRegistry {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public Set<String> getProperties(String beanName) {
		// Set.of() is immutable, so adding to the returned set throws
		// UnsupportedOperationException.
		return Set.of();
	}

	@Override
	public void putProperty(String beanName, String propertyName) {

	}

	@Override
	public void putProperties(String beanName, Collection<String> props) {

	}

	@Override
	public Map<String, Set<String>> getBeansAndItsProperties() {
		return Collections.emptyMap();
	}

	@Override
	public void logRegistry() {
		logger.info("Registry is always empty in {}", getClass().getSimpleName());
	}
}
