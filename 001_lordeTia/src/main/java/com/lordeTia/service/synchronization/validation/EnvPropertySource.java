/*
 * Spring PropertySource that looks names up in the given map first and asks the Environment only
 * when the map lacks the key, so a key mapped to null yields null.
 */
package com.lordeTia.service.synchronization.validation;

import java.util.Map;

import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

public class EnvPropertySource extends PropertySource<Object> {
	private final Environment env;
	private final Map<String, Object> props;

	public EnvPropertySource(String name, Environment env, Map<String, Object> props) {
		super(name);
		this.env = env;
		this.props = props;
	}

	@Override
	public Object getProperty(String name) {
		if (props.containsKey(name)) {
			return props.get(name);
		}

		return env.getProperty(name);
	}

};
