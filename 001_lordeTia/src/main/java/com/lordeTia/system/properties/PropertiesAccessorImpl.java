/*
 * Resolves properties from the environment's property sources. Every String value read through
 * getProperty passes through ParametrizedPropertyResolver. That resolver expands a fixed set of
 * expressions for the listed keys, then escapes any remaining "${" and "#{" so the stored values
 * are not expanded a second time. The placeholder methods do their lookups through this same read
 * path, while getPropertyWithUnresolvedPlaceholders bypasses it.
 */
package com.lordeTia.system.properties;

import com.lordeTia.util.context.PropertyValueSplitter;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySourcesPropertyResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.SystemPropertyUtils;

@Component("propertiesAccessor")
public class PropertiesAccessorImpl extends PropertySourcesPropertyResolver implements PropertiesAccessor {


	private final PropertyPlaceholderHelper nonStrictHelper;
	private final PropertyPlaceholderHelper strictHelper;

	private final ParametrizedPropertyResolver parametrizedPropertyResolver = new ParametrizedPropertyResolver();
	private final PropertyPlaceholderHelper nonStrictHelperForParametrizedProperties;


	public PropertiesAccessorImpl(Environment environment) {
		super(((ConfigurableEnvironment)environment).getPropertySources());
		// Non-strict: an unresolvable placeholder is left in the text, whereas strictHelper below
		// throws IllegalArgumentException instead.
		this.nonStrictHelper = new PropertyPlaceholderHelper("${", "}", ":", SystemPropertyUtils.ESCAPE_CHARACTER, true);
		this.strictHelper = new PropertyPlaceholderHelper("${", "}", ":", SystemPropertyUtils.ESCAPE_CHARACTER, false);
		// Built with ignoreUnresolvable set to false. So "${lordeTia.dataDir}" throws
		// IllegalArgumentException when dataDir is unset, while "${lordeTia.dataDir:~}" falls back
		// to "~".
		this.nonStrictHelperForParametrizedProperties = new PropertyPlaceholderHelper("${", "}", ":",SystemPropertyUtils.ESCAPE_CHARACTER, false);
	}


	@Override
	protected <T> T getProperty(String key, Class<T> targetValueType, boolean resolveNestedPlaceholders) {
		T value = doGetProperty(key, targetValueType);
		// Only String values are expanded and escaped; converted Boolean or Integer values are
		// returned as read.
		if (value instanceof String) {
			value = (T) parametrizedPropertyResolver.resolve(
					key,
					(String) value,
					it -> nonStrictHelperForParametrizedProperties.replacePlaceholders(it, toResolve -> super.getProperty(toResolve, String.class, false))
			);
		}
		return value;
	}


	@Override
	public String getPropertyWithUnresolvedPlaceholders(String key) {
		return doGetProperty(key, String.class);
	}


	private <T> T doGetProperty(String key, Class<T> targetValueType) {
		return super.getProperty(key, targetValueType, false);
	}


	@Override
	public String resolvePlaceholders(String text) {
		// getPropertyAsRawString reads through the overridden getProperty, so substituted values
		// arrive already expanded and escaped.
		return this.nonStrictHelper.replacePlaceholders(text, name -> getPropertyAsRawString(name));
	}
	@Override
	public String resolveRequiredPlaceholders(String text) throws IllegalArgumentException {
		return this.strictHelper.replacePlaceholders(text, name -> getPropertyAsRawString(name));
	}


	@Override
	public List<String> getCsvPropertyAsList(String propertyName) {
		return PropertyValueSplitter.splitCsvValueAsList(getProperty(propertyName, ""));
	}

	@Override
	public Set<String> getCsvPropertyAsSet(String propertyName) {
		return PropertyValueSplitter.splitCsvValueAsSet(getProperty(propertyName, ""));
	}


	@Override
	public <T> Optional<T> getOptionalProperty(String key, Class<T> resultValueClass) {
		if (!containsProperty(key)) {
			return Optional.empty();
		}

		// A value that is present but cannot be converted throws from getRequiredProperty instead
		// of giving an empty result.
		return Optional.of(getRequiredProperty(key, resultValueClass));
	}


	@Override
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		return getProperty(key, Boolean.class, Boolean.valueOf(defaultValue));
	}


	@Override
	public int getIntProperty(String key, int defaultValue) {
		return getProperty(key, Integer.class, defaultValue);
	}

}
