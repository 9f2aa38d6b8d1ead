package com.lordeTia.util.spring;

import java.util.Properties;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

/**
 * Spring Environment helpers.
 */
public final class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    /**
     * Every property the environment's enumerable sources name, resolved through the environment
     * (so a property takes the value of the first source holding it). A value whose placeholders
     * cannot be resolved is taken as it stands.
     */
    public static Properties exportAllProperties(Environment environment) {
        Properties properties = new Properties();
        if (environment instanceof ConfigurableEnvironment configurable) {
            for (PropertySource<?> source : configurable.getPropertySources()) {
                if (source instanceof EnumerablePropertySource<?> enumerable) {
                    for (String name : enumerable.getPropertyNames()) {
                        if (!properties.containsKey(name)) {
                            String value = resolve(environment, name, enumerable.getProperty(name));
                            if (value != null) {
                                properties.setProperty(name, value);
                            }
                        }
                    }
                }
            }
        }
        return properties;
    }

    private static String resolve(Environment environment, String name, Object rawValue) {
        try {
            return environment.getProperty(name);
        } catch (IllegalArgumentException e) {
            return rawValue != null ? rawValue.toString() : null;
        }
    }
}
