package com.lordeTia.util.spring;

import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

/**
 * {@link PropertySource} implementation which resolves properties from an {@link Environment}
 */
public class EnvironmentBackedPropertySource extends PropertySource<Environment> {

    public EnvironmentBackedPropertySource(String name, Environment source) {
        super(name, source);
    }

    @Override
    public Object getProperty(String name) {
        // Lookup goes through the Environment, so it spans all of its property sources; an
        // unresolvable name yields null.
        return getSource().getProperty(name);
    }
}
