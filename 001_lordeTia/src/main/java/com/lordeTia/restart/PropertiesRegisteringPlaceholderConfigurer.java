/*
 * Runs during Spring's placeholder processing and prepares beans whose configuration reads
 * properties so that they can be refreshed. Each bean definition that is a proxy candidate is
 * visited to record the properties it uses, from both definition values and @Value members, into a
 * registry keyed by bean name plus TARGET_BEAN_SUFFIX; placeholders may be rewritten into SpEL
 * lookups along the way. Each recorded singleton definition is then moved to the suffixed name,
 * and a RefreshableProxyFactoryBean is registered under the original name. Finally, the registry
 * is published as the "refreshableBeansRegistry" bean or merged into an existing one. The setters
 * and setEnvironment must run before processing starts, since they steer every step.
 */
package com.lordeTia.restart;

import com.lordeTia.context.util.Profile;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.properties.PropertiesAccessorImpl;
import com.lordeTia.system.properties.LordeTiaStringValueResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionVisitor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringValueResolver;

/**
 * {@link PropertySourcesPlaceholderConfigurer} subclass that records which beans use which
 * properties in a {@link RefreshableBeansRegistry} and replaces those beans with
 * refreshable proxies.
 */
public class PropertiesRegisteringPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer implements EnvironmentAware {

    /**
     * Bean name suffix for proxied beans.
     */
    public static final String TARGET_BEAN_SUFFIX = "ProxiedTargetBean";
    /**
     * Only used for debug and error output while definitions are discovered and proxied.
     */
    private static final Logger logger = LoggerFactory.getLogger(PropertiesRegisteringPlaceholderConfigurer.class);
    /**
     * Appears only in the opening debug message; a null or empty value leaves the name out of it.
     */
    private String name = "";
    /**
     * Together with beanFactory, this lets the discovery loop skip this configurer's own
     * definition.
     */
    private String thisBeanName;
    private BeanFactory beanFactory;
    /**
     * Holds original bean names whose proxy gets true as its third constructor argument.
     */
    private List<String> targetClassProxies = new ArrayList<>();
    private boolean createProxies = true;
    /**
     * Filled by both property-registering resolvers during discovery, read to pick the beans to
     * proxy, and then published or merged into the context.
     */
    private final RefreshableBeansRegistry refreshableBeansRegistry = new StaticRefreshableBeansRegistry();
    /**
     * Bean definition names listed here get plain placeholder resolution only, so they are never
     * recorded and never proxied through discovery.
     */
    private Set<String> nonProxyBeans = new HashSet<>();
    private Map<String, String> factoryMethodBeansProperties = Map.of();
    /**
     * When set, every discovered property is merged into an existing context registry under this
     * single name instead of under each bean's name.
     */
    private String embeddedContextName = null;
    private boolean convertToSpel = false;
    private Environment environment;

    /**
     * Spring calls this with its own resolver, but this method resolves through a
     * LordeTiaStringValueResolver built on the environment for discovery, final resolution,
     * aliases and embedded values.
     */
    @Override
    protected void doProcessProperties(ConfigurableListableBeanFactory beanFactoryToProcess, StringValueResolver valueResolver) {
        // Fails with IllegalArgumentException if setEnvironment was never called, because the
        // custom resolver cannot be built without it.
        Assert.notNull(environment, "Environment has not been initialized!");
        StringValueResolver customValueResolver = new LordeTiaStringValueResolver(new PropertiesAccessorImpl(environment));
        // This must run first, since it fills the registry that proxy creation reads.
        buildPropertiesRegistryAndConvertPropertiesToSpel(beanFactoryToProcess, customValueResolver);
        // beans of configuration classes' factory methods, whose definitions name no property
        factoryMethodBeansProperties.forEach((bean, properties) ->
                refreshableBeansRegistry.putProperties(bean + TARGET_BEAN_SUFFIX, Arrays.asList(properties.split(","))));
        // Runs only after factory-method beans have been added to the registry, so those beans are
        // proxied as well.
        createProxyForBeansContainingProperties(beanFactoryToProcess);
        // Runs after proxy creation; the registry keys keep the suffixed target names.
        putRegistryToContext(beanFactoryToProcess);
        // register the custom resolver for aliases and embedded values (e.g. @Value)
        beanFactoryToProcess.resolveAliases(customValueResolver);
        // Without this, @Value expressions resolved later by the factory would not see the custom
        // resolver.
        beanFactoryToProcess.addEmbeddedValueResolver(customValueResolver);
    }

    /**
     * Merges the properties found in {@link #refreshableBeansRegistry} into the registry already
     * present in the bean factory, or registers {@link #refreshableBeansRegistry} if there is none yet.
     */
    private void putRegistryToContext(ConfigurableListableBeanFactory beanFactoryToProcess) {
        // If a registry bean is already reachable, the properties are merged into it, and this
        // configurer's registry is never registered.
        if (beanFactoryToProcess.containsBean("refreshableBeansRegistry")) {
            RefreshableBeansRegistry parentRegistry = (RefreshableBeansRegistry) beanFactoryToProcess.getBean("refreshableBeansRegistry");
            for (Map.Entry<String, Set<String>> e : refreshableBeansRegistry.getBeansAndItsProperties().entrySet()) {
                for (String propertyName : e.getValue()) {
                    // With no embedded context name, each entry keeps its own key, for example
                    // "fooProxiedTargetBean" with "a.b". With embedded name "ctx", the same pair
                    // becomes ("ctx", "a.b").
                    if (embeddedContextName == null) {
                        parentRegistry.putProperty(e.getKey(), propertyName);
                    } else {
                        parentRegistry.putProperty(embeddedContextName, propertyName);
                    }
                }
            }
        } else {
            // no registry yet - register this one
            beanFactoryToProcess.registerSingleton("refreshableBeansRegistry", refreshableBeansRegistry);
        }
    }

    /**
     * Visits every bean definition, looking for properties.
     * Builds a {@link #refreshableBeansRegistry} using this.
     * Also optionally converts the properties to SpEL.
     */
    private void buildPropertiesRegistryAndConvertPropertiesToSpel(ConfigurableListableBeanFactory beanFactoryToProcess, StringValueResolver valueResolver) {
        // The discovery resolver takes the configured prefix, suffix and separator, and falls back
        // to the custom resolver for properties that are not converted to SpEL.
        logger.debug("Looking for usage of advanced properties.{}", (name != null && !name.isEmpty() ? " Name: " + name : ""));
        PropertiesRegisteringPropertyResolver propertyRegisteringResolver = new PropertiesRegisteringPropertyResolver(valueResolver, refreshableBeansRegistry, convertToSpel);
        propertyRegisteringResolver.setPlaceholderPrefix(this.placeholderPrefix);
        propertyRegisteringResolver.setPlaceholderSuffix(this.placeholderSuffix);
        propertyRegisteringResolver.setValueSeparator(this.valueSeparator);
        // Follows the superclass's value handling: it chooses strict or lenient resolution,
        // optionally trims, and maps the configured null value to null. A null nullValue never
        // matches, because equals(null) is false.
        StringValueResolver propertyDiscoveringValueResolver = strVal -> {
            String resolved = (this.ignoreUnresolvablePlaceholders ?
                                       propertyRegisteringResolver.resolvePlaceholders(strVal) :
                                       propertyRegisteringResolver.resolveRequiredPlaceholders(strVal));
            if (this.trimValues) {
                resolved = resolved.trim();
            }
            return (resolved.equals(this.nullValue) ? null : resolved);
        };

        // for getting properties registered in @Value annotations
        PropertiesRegisteringPropertyResolver annotationHandlingPropertiesRegisteringPropertyResolver =
                createAnnotationHandlingPropertiesRegisteringPropertyResolver();
        StringValueResolver annotationHandlingValueResolver =
                createAnnotationHandlingValueResolver(annotationHandlingPropertiesRegisteringPropertyResolver);

        // BeanDefinitionVisitor writes changed strings back into the definition, so this pass
        // leaves SpEL expressions or fallback-resolved values in place of the placeholders.
        BeanDefinitionVisitor beanDefinitionVisitor = new BeanDefinitionVisitor(propertyDiscoveringValueResolver);
        // The second visitor then resolves whatever placeholders remain, using the custom
        // resolver.
        BeanDefinitionVisitor visitor = new BeanDefinitionVisitor(valueResolver);
        String[] beanNames = beanFactoryToProcess.getBeanDefinitionNames();
        for (String curName : beanNames) {
            // Skips only this configurer's own definition, and only when the processed factory is
            // the one this configurer was given.
            if (curName.equals(thisBeanName) && beanFactoryToProcess.equals(beanFactory)) {
                continue;
            }
            BeanDefinition bd = beanFactoryToProcess.getBeanDefinition(curName);
            // skip property discovery for beans that are not candidates for proxying
            if (nonProxyBeans.contains(curName) || !shouldDiscoverProperties(beanFactoryToProcess, curName)) {
                visitor.visitBeanDefinition(bd);
                continue;
            }
            // Must be set before visiting, because getProperty records each property against the
            // current bean name.
            propertyRegisteringResolver.setBeanName(curName);
            beanDefinitionVisitor.visitBeanDefinition(bd);
            discoverPropertiesInValueAnnotations(curName, bd, annotationHandlingPropertiesRegisteringPropertyResolver, annotationHandlingValueResolver);

            // Runs after discovery, so it sees values already rewritten by the discovery pass.
            visitor.visitBeanDefinition(bd);
        }
        logger.debug("Finished looking for usage of advanced properties.");
    }

    private void discoverPropertiesInValueAnnotations(final String curName, BeanDefinition bd,
            PropertiesRegisteringPropertyResolver annotationHandlingPropertiesRegisteringPropertyResolver,
            StringValueResolver valueResolver) {
        // Without a class name there is nothing to inspect for @Value annotations.
        if (bd.getBeanClassName() == null) {
            // bean class is not known - skipping bean
            return;
        }
        // A class name that cannot be loaded stops processing with a LordeTiaException that wraps
        // the ClassNotFoundException.
        Class<?> clazz = getBeanClassFromBeanDefinition(bd);
        // ReflectionUtils also walks superclass fields and methods, so inherited @Value members
        // are recorded against this bean too.
        ReflectionUtils.doWithFields(clazz, field -> {
            Value annotation = AnnotationUtils.getAnnotation(field, Value.class);
            handleAnnotation(annotation, curName, annotationHandlingPropertiesRegisteringPropertyResolver, valueResolver);
        });

        ReflectionUtils.doWithMethods(clazz, method -> {
            Value annotation = AnnotationUtils.getAnnotation(method, Value.class);
            handleAnnotation(annotation, curName, annotationHandlingPropertiesRegisteringPropertyResolver, valueResolver);
        });
    }

    private Class<?> getBeanClassFromBeanDefinition(BeanDefinition bd) {
        try {
            return Class.forName(bd.getBeanClassName());
        } catch (ClassNotFoundException e) {
            throw new LordeTiaException("Cannot find class from bean definition.", e);
        }
    }

    /**
     * For every bean found in the {@link #refreshableBeansRegistry}, moves its bean definition
     * under the target name and registers a corresponding {@link RefreshableProxyFactoryBean}
     * under the original name.
     */
    private void createProxyForBeansContainingProperties(ConfigurableListableBeanFactory beanFactoryToProcess) {
        // With proxies disabled, discovered properties are still registered, but no definition is
        // moved.
        if (!createProxies) {
            logger.debug("Not creating proxy - it is explicitly disabled.");
            return;
        }
        // Keys carry the suffix because the resolver appends it before recording each property.
        Set<String> beansToProxy = refreshableBeansRegistry.getBeansAndItsProperties().keySet();
        logger.debug("Found {} beans to proxy.", beansToProxy.size());
        for (String targetName : beansToProxy) {
            String beanToProxy = targetName;
            // Strips the suffix to get the original name: "userServiceProxiedTargetBean" loses its
            // last 17 characters and becomes "userService".
            if (targetName.endsWith(TARGET_BEAN_SUFFIX)) {
                beanToProxy = targetName.substring(0, targetName.length() - TARGET_BEAN_SUFFIX.length());
            }
            // Applies the same singleton and non-abstract checks again, which also covers names
            // added from factoryMethodBeansProperties that skipped discovery.
            if (!shouldCreateProxy(beanFactoryToProcess, beanToProxy)) {
                continue;
            }
            // Checks the bean type through the factory set by setBeanFactory, which can differ
            // from the one being processed.
            verify(beanFactory.getType(beanToProxy));
            // The definition object is moved as is: it is removed under the original name and
            // registered again under the suffixed name.
            BeanDefinition bd = beanFactoryToProcess.getBeanDefinition(beanToProxy);
            try {
                logger.debug("Removing bean definition {} and putting it back as {}", beanToProxy, targetName);
                ((DefaultListableBeanFactory) beanFactoryToProcess).removeBeanDefinition(beanToProxy);
                ((DefaultListableBeanFactory) beanFactoryToProcess).registerBeanDefinition(targetName, bd);
                // Runs before the autowire flag is cleared, so the proxy copies the target's
                // original autowire setting.
                registerProxyBeanDefinition(beanFactoryToProcess, beanToProxy, targetName, bd);
                logger.debug("Making {} not autowirable", targetName);
                // Leaves the proxy, not the target, as the injection candidate for the target's
                // type.
                bd.setAutowireCandidate(false);
            } catch (Exception ex) {
                // Any failure while moving or registering definitions aborts processing; only the
                // cause's message is kept in the rethrown exception.
                logger.error("Failed to create a proxy.", ex);
                throw new BeanDefinitionStoreException(bd.getResourceDescription(), beanToProxy, ex.getMessage());
            }
        }
    }

    /**
     * Missing definitions are never discovered. EmbeddedContextBeanProxyFactory beans are always
     * discovered, even when they could not be proxied. With proxies disabled, everything found is
     * discovered so the registry is still filled.
     */
    private boolean shouldDiscoverProperties(ConfigurableListableBeanFactory beanFactoryToProcess, String beanToProxy) {
        BeanDefinition bd;
        try {
            bd = beanFactoryToProcess.getBeanDefinition(beanToProxy);
        } catch (NoSuchBeanDefinitionException e) {
            return false;
        }
        String beanClassName = bd.getBeanClassName();
        if (ObjectUtils.nullSafeEquals(beanClassName, EmbeddedContextBeanProxyFactory.class.getCanonicalName())) {
            logger.debug("Should discover properties for '{}' because it is '{}'.", beanToProxy, EmbeddedContextBeanProxyFactory.class.getSimpleName());
            return true;
        }
        if (!createProxies) {
            logger.debug("Should always discover properties when proxy creation is explicitly disabled for '{}'.", beanToProxy);
            return true;
        }
        return shouldCreateProxy(beanFactoryToProcess, beanToProxy);
    }

    /**
     * Order of checks: proxies must be enabled, a definition must exist, the bean must have
     * singleton scope and it must not be abstract. The first check that fails returns false.
     */
    private boolean shouldCreateProxy(ConfigurableListableBeanFactory beanFactoryToProcess, String beanToProxy) {
        if (!createProxies) {
            logger.debug("Not creating proxy for '{}' - it is explicitly disabled.", beanToProxy);
            return false;
        }
        BeanDefinition bd;
        try {
            bd = beanFactoryToProcess.getBeanDefinition(beanToProxy);
        } catch (NoSuchBeanDefinitionException e) {
            logger.debug("Not proxying {} because there is no associated bean definition.", beanToProxy);
            return false;
        }
        if (!bd.isSingleton()) {
            logger.debug("Not creating a proxy for '{}' because it has not 'singleton' scope but '{}' instead.", beanToProxy, bd.getScope());
            return false;
        }
        if (bd.isAbstract()) {
            logger.debug("Not creating a proxy for '{}' because its bean definition is abstract.", beanToProxy);
            // skip abstract beans
            return false;
        }
        return true;
    }

    /**
     * Passing a null fallback with conversion on makes getProperty return either a SpEL string or
     * the raw placeholder, so this resolver reads no property values.
     */
    private PropertiesRegisteringPropertyResolver createAnnotationHandlingPropertiesRegisteringPropertyResolver() {
        PropertiesRegisteringPropertyResolver pr = new PropertiesRegisteringPropertyResolver(null, refreshableBeansRegistry, true);
        pr.setPlaceholderPrefix(getPlaceholderPrefix());
        pr.setPlaceholderSuffix(getPlaceholderSuffix());
        pr.setValueSeparator(getValueSeparator());
        return pr;
    }

    /**
     * Its result is discarded by handleAnnotation, which only needs the registration side effect;
     * an empty result is mapped to null.
     */
    private StringValueResolver createAnnotationHandlingValueResolver(PropertiesRegisteringPropertyResolver pr) {
        return strVal -> {
            String resolved = (getIgnoreUnresolvablePlaceholders() ?
                                       pr.resolvePlaceholders(strVal) :
                                       pr.resolveRequiredPlaceholders(strVal));
            return ("".equals(resolved) ? null : resolved);
        };
    }

    private void handleAnnotation(Value annotation, String beanName, PropertiesRegisteringPropertyResolver pr, StringValueResolver myValueResolver) {
        if (annotation != null) {
            // The resolver is shared across beans, so the name is reset before each annotation is
            // resolved.
            pr.setBeanName(beanName);
            myValueResolver.resolveStringValue(annotation.value());
        }
    }

    /**
     * Register the {@link RefreshableProxyFactoryBean} definition.
     */
    private void registerProxyBeanDefinition(ConfigurableListableBeanFactory beanFactoryToProcess, String proxyBeanName, String targetBeanName, BeanDefinition targetBd) {
        // Arguments in order: the target's new bean name, the factory that holds the target, and
        // whether this proxy's original name is listed in targetClassProxies.
        ConstructorArgumentValues constructorArgs = new ConstructorArgumentValues();
        constructorArgs.addIndexedArgumentValue(0, targetBeanName);
        constructorArgs.addIndexedArgumentValue(1, beanFactoryToProcess);
        constructorArgs.addIndexedArgumentValue(2, targetClassProxies.contains(proxyBeanName));
        GenericBeanDefinition bd = new GenericBeanDefinition();
        bd.setBeanClass(RefreshableProxyFactoryBean.class);
        bd.setConstructorArgumentValues(constructorArgs);
        // Copies autowire and primary settings so that injection points choose the proxy exactly
        // as they would have chosen the original bean.
        bd.setAutowireCandidate(targetBd.isAutowireCandidate());
        bd.setPrimary(targetBd.isPrimary());
        logger.debug("Registering a new BeanDefinition for {}", proxyBeanName);
        ((DefaultListableBeanFactory) beanFactoryToProcess).registerBeanDefinition(proxyBeanName, bd);
    }

    /**
     * When the development profile is active, fails if the given controller class uses @Value
     * on a method or field.
     *
     * @param clazz Spring bean class to be verified.
     * @throws LordeTiaException if a controller uses @Value.
     */
    public void verify(final Class<?> clazz) {
        // Outside a development profile, controllers are not checked at all.
        if (!developmentProfileActive()) {
            return;
        }
        // findAnnotation also finds @Controller through meta-annotations, so classes annotated
        // with stereotypes such as @RestController are checked too.
        if (AnnotationUtils.findAnnotation(clazz, Controller.class) != null) {
            // The first method or field carrying @Value stops processing with an exception naming
            // the class and the member.
            ReflectionUtils.doWithMethods(clazz, method -> {
                if (AnnotationUtils.getAnnotation(method, Value.class) != null) {
                    throw new LordeTiaException("Controller '" + clazz.getName() + "' contains @Value annotation on method '" + method.getName() + "'. " +
                            "Due to 'refreshable beans' feature @Value cannot be used. Use Environment to access the property.");
                }
            });

            ReflectionUtils.doWithFields(clazz, field -> {
                if (AnnotationUtils.getAnnotation(field, Value.class) != null) {
                    throw new LordeTiaException("Controller '" + clazz.getName() + "' contains @Value annotation on field '" + field.getName() + "'. " +
                            "Due to 'refreshable beans' feature @Value cannot be used. Use Environment to access the property.");
                }
            });
        }
    }

    /**
     * Relies on the injected environment, so it must not be called before setEnvironment.
     */
    private boolean developmentProfileActive() {
        return Profile.containsDev(Arrays.asList(environment.getActiveProfiles()));
    }

    /**
     * Stores the name as well, so the discovery loop can recognise this configurer's own
     * definition.
     */
    @Override
    public void setBeanName(String beanName) {
        this.thisBeanName = beanName;
        super.setBeanName(beanName);
    }

    /**
     * It is also compared with the processed factory when deciding whether to skip this
     * configurer's own definition.
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        // verify reads bean types from this factory.
        this.beanFactory = beanFactory;
    }

    public String getPlaceholderPrefix() {
        return this.placeholderPrefix;
    }

    public String getPlaceholderSuffix() {
        return this.placeholderSuffix;
    }

    public String getValueSeparator() {
        return this.valueSeparator;
    }

    public boolean getIgnoreUnresolvablePlaceholders() {
        return this.ignoreUnresolvablePlaceholders;
    }

    /**
     * Entries are original bean names without the suffix, matched when each proxy definition is
     * built.
     */
    public void setTargetClassProxies(List<String> targetClassProxies) {
        this.targetClassProxies = targetClassProxies;
    }

    public void setConvertToSpel(boolean convertToSpel) {
        this.convertToSpel = convertToSpel;
    }

    public void setEmbeddedContextName(String embeddedContextName) {
        this.embeddedContextName = embeddedContextName;
    }

    /**
     * Entries are compared with bean definition names before discovery.
     */
    public void setNonProxyBeans(Set<String> nonProxyBeans) {
        this.nonProxyBeans = nonProxyBeans;
    }

    /**
     * Beans made by factory methods of configuration classes, each with the properties it reads (comma-separated):
     * registered and proxied as the beans whose definitions name their properties.
     */
    public void setFactoryMethodBeansProperties(Map<String, String> factoryMethodBeansProperties) {
        // Each value is split on commas without trimming, so for bean "foo" the value "a.b,c.d"
        // records "a.b" and "c.d" under "fooProxiedTargetBean", while "a.b, c.d" would record "
        // c.d" with a leading space.
        this.factoryMethodBeansProperties = factoryMethodBeansProperties;
    }

    /**
     * When false, discovery covers every candidate definition, but no definition is moved or
     * proxied.
     */
    public void setCreateProxies(boolean createProxies) {
        this.createProxies = createProxies;
    }

    @Override
    public void setEnvironment(Environment environment) {
        // Must be called before processing: the custom resolver and the development-profile check
        // both read this environment.
        this.environment = environment;
        super.setEnvironment(environment);
    }

    /**
     * Used only to label the discovery debug message.
     */
    public void setName(String name) {
        this.name = name;
    }
}
