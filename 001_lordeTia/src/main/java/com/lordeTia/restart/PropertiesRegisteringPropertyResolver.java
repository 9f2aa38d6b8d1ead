package com.lordeTia.restart;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.AbstractPropertyResolver;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

/**
 * Modified (customized) version of {@link AbstractPropertyResolver} that records properties found
 * and returns them either as SpEL expressions or resolved by a fallback value resolver.
 *
 * <p>NOT THREAD SAFE</p>
 *
 */
class PropertiesRegisteringPropertyResolver extends AbstractPropertyResolver {
    /**
     * Resolves nothing from the Environment itself. It records each property name against the
     * current bean, then returns SpEL or delegates to the fallback.
     */
    private static final Logger logger = LoggerFactory.getLogger(PropertiesRegisteringPropertyResolver.class);

    /**
     * Prefix of SPEL placeholder.
     */
    private static final String SPEL_PLACEHOLDER_PREFIX = "#{";

    /**
     * Suffix of SPEL placeholder.
     */
    private static final String SPEL_PLACEHOLDER_SUFFIX = "}";

    /**
     * Stored locally so getProperty can rebuild the original placeholder text for the fallback
     * resolver.
     */
    private String placeholderPrefix;
    private String placeholderSuffix;
    private String beanName;
    /**
     * This property is never converted to SpEL, even when conversion is enabled. It is always
     * rebuilt as a placeholder and resolved by the fallback if one is set.
     */
    private final Set<String> excludeFromToSpelConversion = Set.of("config.jdbc.dataSourceClassName");

    /**
     * Fallback value resolver used to resolve the placeholders that are not converted to SpEL.
     */
    private final StringValueResolver fallbackValueResolver;

    /**
     * Registry of properties and their source beans.
     */
    private final RefreshableBeansRegistry refreshableBeansRegistry;

    /**
     * Flag to indicate if the found properties should be converted to
     * SpEL when returned by this resolver.
     */
    private final boolean convertToSpel;
    /**
     * Parsing always uses "${", "}", ":" and '\\'. The configured prefix and suffix only shape the
     * placeholder rebuilt for the fallback.
     */
    private final PropertyPlaceholderHelper nonStrictHelper;
    private final PropertyPlaceholderHelper strictHelper;

    /**
     * Creates new {@link PropertiesRegisteringPropertyResolver} object.
     *
     * @param fallbackValueResolver   - A fallback value resolver that will be used to resolve the refreshable placeholders in case the SpEL conversion is
     *                                disabled.
     * @param refreshableBeansRegistry Registry in which refreshable properties will be stored.
     * @param convertToSpel           If {@code true} the properties will resolve back to the
     *                                SPEL expression so the proxied bean can access properties through it,
     *                                otherwise they will be resolved as regular properties by the given fallback value resolver.
     */
    public PropertiesRegisteringPropertyResolver(StringValueResolver fallbackValueResolver, RefreshableBeansRegistry refreshableBeansRegistry, boolean convertToSpel) {
        this.fallbackValueResolver = fallbackValueResolver;
        this.refreshableBeansRegistry = refreshableBeansRegistry;
        this.convertToSpel = convertToSpel;
        nonStrictHelper = new PropertyPlaceholderHelper("${", "}",
                ":", '\\', true);
        strictHelper = new PropertyPlaceholderHelper("${", "}",
                ":", '\\', false);
    }

    @Override
    public boolean containsProperty(String key) {
        // Reports every key as present, so any placeholder reaches getProperty and gets
        // registered.
        return true;
    }

    /**
     * Returns a property with the given prefixed placeholder and registers
     * the property name as refreshable.
     */
    @Override
    public String getProperty(String key) {
        String defaultValue = null;
        String propertyName;
        if (key.contains(":")) {
            String[] chunks = key.split(":", 2);
            propertyName = chunks[0];
            defaultValue = chunks[1];
        } else {
            propertyName = key;
        }
        // beanName must be set beforehand. The suffix is appended in place at most once, so
        // "dataSource" becomes "dataSourceProxiedTargetBean" and stays that way on later calls.
        if (!beanName.endsWith(PropertiesRegisteringPlaceholderConfigurer.TARGET_BEAN_SUFFIX)) {
            beanName += PropertiesRegisteringPlaceholderConfigurer.TARGET_BEAN_SUFFIX;
        }
        this.refreshableBeansRegistry.putProperty(beanName, propertyName);
        if (convertToSpel && !excludeFromToSpelConversion.contains(propertyName)) {
            String spel = convertToSpel(propertyName, defaultValue);
            if (logger.isTraceEnabled()) {
                logger.trace("Converting property {} to SPEL {} for bean {}", key, spel, beanName);
            }
            return spel;
        }
        // With no fallback, the placeholder text is returned unresolved.
        String propertyString = placeholderPrefix + key + placeholderSuffix;
        if (fallbackValueResolver == null) {
            return propertyString;
        }
        return fallbackValueResolver.resolveStringValue(propertyString);
    }

    @Override
    protected String getPropertyAsRawString(String key) {
        // Routing raw lookups through getProperty is what makes every placeholder get registered.
        return getProperty(key);
    }

    /**
     * Converts given property to SPEL syntax. Property name will be enclosed in the single quotes:
     *
     * <pre>{@code
    #{spelPropertiesAccessor['config.http.idleTimeout']}
     * }</pre>
     *
     * @param propertyName property name.
     * @param defaultValue default value. Will be enclosed in the double quotes if not null.
     * @return the SpEL expression
     */
    private String convertToSpel(String propertyName, String defaultValue) {
        // For example, "config.http.idleTimeout" with default "30" becomes
        // #{spelPropertiesAccessor['config.http.idleTimeout'] ?: "30"}, where the Elvis operator
        // supplies "30" when the accessor yields null.
        final int sizeThatMostStringWillFitIntoWithoutResizingStringBuilderInternalArray = 80;
        StringBuilder sbSpel = new StringBuilder(sizeThatMostStringWillFitIntoWithoutResizingStringBuilderInternalArray);
        sbSpel.append(SPEL_PLACEHOLDER_PREFIX).append("spelPropertiesAccessor").append("['").append(propertyName).append("']");
        if (defaultValue != null) {
            sbSpel.append(" ?: \"").append(defaultValue).append("\"");
        }
        sbSpel.append(SPEL_PLACEHOLDER_SUFFIX);
        return sbSpel.toString();
    }

    /**
     * Throws {@link UnsupportedOperationException}. This is not expected to be invoked.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public <T> T getProperty(String key, Class<T> targetType) {
        // The placeholder helpers only call the String lookup, so this is never reached by them.
        throw new UnsupportedOperationException("Not supported.");
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    @Override
    public void setPlaceholderPrefix(String placeholderPrefix) {
        this.placeholderPrefix = placeholderPrefix;
        super.setPlaceholderPrefix(placeholderPrefix);
    }

    @Override
    public void setPlaceholderSuffix(String placeholderSuffix) {
        this.placeholderSuffix = placeholderSuffix;
        super.setPlaceholderSuffix(placeholderSuffix);
    }

    @Override
    public String resolvePlaceholders(String text) {
        // The lenient helper leaves unresolvable placeholders as they are, and the strict helper
        // throws for them.
        return doResolvePlaceholders(text, this.nonStrictHelper);
    }

    @Override
    public String resolveRequiredPlaceholders(String text) throws IllegalArgumentException {
        return doResolvePlaceholders(text, this.strictHelper);
    }

    /**
     * Replaces the placeholders within the given string using the given helper,
     * registering each property found via {@link #getPropertyAsRawString}.
     *
     * @param text the String to resolve
     * @return the resolved String
     */
    private String doResolvePlaceholders(String text, PropertyPlaceholderHelper helper) {
        return helper.replacePlaceholders(text, this::getPropertyAsRawString);
    }
}
