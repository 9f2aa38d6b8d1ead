/*
 * Replaces Spring's placeholder resolution for bean definitions with a PropertiesAccessorImpl
 * built from the injected Environment. Bean values therefore get the same expansion and escaping
 * as any other property read.
 */
package com.lordeTia.system.properties;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.util.Assert;
import org.springframework.util.StringValueResolver;

/**
 * Placeholder configurer that resolves bean definition values through {@link PropertiesAccessorImpl}.
 */
public class LordeTiaPropertySourcesPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer implements EnvironmentAware {

	private Environment environment;

	@Override
	protected void doProcessProperties(
			ConfigurableListableBeanFactory beanFactoryToProcess,
			StringValueResolver valueResolver) {

		// setEnvironment must run before the bean factory is processed; otherwise this assertion
		// throws IllegalArgumentException.
		Assert.notNull(environment, "Environment has not been initialized!");
		// The supplied resolver is replaced by one backed by PropertiesAccessorImpl
		PropertiesAccessor propertiesAccessor = new PropertiesAccessorImpl(environment);
		valueResolver = new LordeTiaStringValueResolver(propertiesAccessor);
		super.doProcessProperties(beanFactoryToProcess, valueResolver);
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
		// The environment is also passed to the superclass, which uses it when it builds its own
		// property sources.
		super.setEnvironment(environment);
	}

}
