/*
 * Owns one embedded ClassPathXmlApplicationContext built from contextLocation and hands out beans
 * from it. createEmbeddedContext sets a parent (the enclosing context, or with inheritance off a
 * small context holding only beansToAddToContext), adds the optional property source and tweaks,
 * then refreshes; closeEmbeddedContext and recreateEmbeddedContext tear it down and rebuild it.
 * getBean behaves differently before any creation attempt and after a skipped or failed one.
 * During initialization it registers its refreshable property names under its bean name in a
 * RefreshableBeansRegistry, if the enclosing context defines one.
 */
package com.lordeTia.restart;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;
import org.springframework.util.Assert;

public class EmbeddedContextHolder implements ApplicationContextAware, BeanNameAware, InitializingBean {

	private final static Logger logger = LoggerFactory.getLogger(EmbeddedContextHolder.class);

	private ApplicationContext applicationContext;
	private String beanName;
	private ClassPathXmlApplicationContext embeddedContext;
	private String contextLocation;
	private boolean failIfEmbeddedContextFailsToInit = true;
	/**
	 * Set at the start of every creation attempt, even one canCreate vetoes; lets getBean tell
	 * "not tried yet" from "tried and no context".
	 */
	private boolean creationPerformed = false;
	private boolean inheritFromParent = true;
	private Map<String,Object> beansToAddToContext = new HashMap<>();
	private PropertySource<?> propertySource;
	private List<String> refreshableProperties = new LinkedList<>();

	public Object getBean(String name) {
		return getBean(name, Object.class);
	}

	public <T> T getBean(String name, Class<T> clazz) {
		// Before any attempt this returns null; after an attempt that left no context (canCreate
		// false, or a failure with failIfEmbeddedContextFailsToInit off) it throws
		// EmbeddedContextNotInitializedException.
		if (embeddedContext == null && !creationPerformed) {
			return null;
		}
		if (embeddedContext == null) {
			throw new EmbeddedContextNotInitializedException("Cannot retrieve bean " + name + " because context " + contextLocation + " is not initialized.");
		}
		return (T)embeddedContext.getBean(name);
	}

	public void createEmbeddedContext() {
		final long start = new Date().getTime();
		creationPerformed = true;

		try {
			if (!canCreate()) {
				logger.info("Not creating embedded application context '{}'.", contextLocation);
				return;
			}
			logger.info("Creating embedded application context '{}'", contextLocation);
			// created without refresh; refreshed below once parent and property sources are set
			embeddedContext = new ClassPathXmlApplicationContext(new String[]{contextLocation}, false) {
				public void close() {
					super.close();
				}
			};
			if (inheritFromParent) {
				String[] profiles = applicationContext.getEnvironment().getActiveProfiles();
				logger.debug("Inheriting profiles from parent context: {}", StringUtils.join(profiles, ", "));
				// setParent makes the parent's beans resolvable from the embedded context and
				// merges the parent's environment into it.
				embeddedContext.setParent(applicationContext);
			} else {
				logger.debug("Not inheriting from parent context because it is disabled on: '{}'", contextLocation);
				if (!beansToAddToContext.isEmpty()) {
					logger.debug("Registering selected beans from parent context.");
					// With inheritance off only the listed objects are shared: they become ready
					// singletons in a fresh factory, wrapped by a refreshed
					// GenericApplicationContext used as parent. An empty map leaves the embedded
					// context with no parent at all.
					DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
					for (Map.Entry<String, Object> entry : beansToAddToContext.entrySet()) {
						beanFactory.registerSingleton(entry.getKey(), entry.getValue());
					}
					GenericApplicationContext parentApplicationContext = new GenericApplicationContext(beanFactory);
					parentApplicationContext.refresh();
					embeddedContext.setParent(parentApplicationContext);

				}
			}
			if (propertySource != null) {
				// addFirst gives this source precedence over every source present at this point,
				// including any merged from the parent.
				embeddedContext.getEnvironment().getPropertySources().addFirst(propertySource);
			}
			tweakPropertySources(embeddedContext.getEnvironment().getPropertySources());
			embeddedContext.refresh();
			logger.info("Created embedded context '{}'. Duration: {}ms.", beanName, new Date().getTime() - start);
		} catch (RuntimeException e) {
			// Only RuntimeExceptions are caught; with failing disabled the error is logged at info
			// level and the reference cleared, so a later getBean throws.
			if (failIfEmbeddedContextFailsToInit) {
				throw e;
			} else {
				logger.info("Failed to initialize an embedded context ({}).", contextLocation, e);
				embeddedContext = null;
			}
		}
	}

	public void closeEmbeddedContext() {
		logger.info("Closing embedded application context '{}'", contextLocation);
		if (embeddedContext != null) {

			embeddedContext.close();
			// Without inheritance the parent chain holds only the context made in
			// createEmbeddedContext, so each ancestor is closed too; with inheritance the
			// enclosing context is left open.
			if(!inheritFromParent) {
				ConfigurableApplicationContext ctx = (ConfigurableApplicationContext)embeddedContext.getParent();
				while(ctx != null){
					ctx.close();
					ctx = (ConfigurableApplicationContext)ctx.getParent();
				}
			}
		}
	}

	public void recreateEmbeddedContext() {
		// Closing is skipped when there is no context, e.g. after a failed attempt; creation then
		// runs again with canCreate consulted anew.
		if (embeddedContext != null) {
			closeEmbeddedContext();
		}
		createEmbeddedContext();
	}

	/**
	 * Custom property sources can be added by overriding this method that is invoked before refresh of the created context.
	 */
	protected void tweakPropertySources(MutablePropertySources mutablePropertySources) {}

	/**
	 * Override this to plug in custom validation whether the embedded context is allowed to start.
	 */
	protected boolean canCreate() { return true; };

	public String getContextLocation() {
		return contextLocation;
	}

	protected List<String> getRefreshableProperties() {
		return refreshableProperties;
	}

	public void setContextLocation(String contextLocation) {
		this.contextLocation = contextLocation;
	}

	public void setFailIfEmbeddedContextFailsToInit(boolean failIfEmbeddedContextFailsToInit) {
		this.failIfEmbeddedContextFailsToInit = failIfEmbeddedContextFailsToInit;
	}

	public ApplicationContext getEmbeddedContext() {
		return embeddedContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setBeanName(String name) {
		this.beanName = name;
	}

	public void setInheritFromParent(boolean inheritFromParent) {
		this.inheritFromParent = inheritFromParent;
	}

	public void afterPropertiesSet() throws Exception {
		Assert.notNull(contextLocation, "Context location must not be null.");
		try {
			// Looked up by type; a missing registry is only logged, so a holder works without one.
			RefreshableBeansRegistry refreshableBeansRegistry = applicationContext.getBean(RefreshableBeansRegistry.class);
			refreshableBeansRegistry.putProperties(beanName, getRefreshableProperties());
		} catch (NoSuchBeanDefinitionException e) {
			logger.info("No RefreshableBeansRegistry is defined.");
		}
	}

	public void setBeansToAddToContext(Map<String, Object> beansToAddToContext) {
		this.beansToAddToContext = beansToAddToContext;
	}

	public void setPropertySource(PropertySource<?> propertySource) {
		this.propertySource = propertySource;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setRefreshableProperties(List<String> refreshableProperties) {
		// Null is replaced by an empty LinkedList, so the field never holds null.
		this.refreshableProperties = Objects.requireNonNullElseGet(refreshableProperties, LinkedList::new);
	}
}
