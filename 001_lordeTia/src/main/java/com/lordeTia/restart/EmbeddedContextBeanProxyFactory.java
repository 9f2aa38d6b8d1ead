/*
 * Exposes a bean living in an embedded context, reached through an EmbeddedContextHolder, as a
 * proxy bean in the enclosing context. getObject builds the proxy over an inner TargetSource that
 * fetches the target from the holder by targetBeanName, so the proxy follows whatever bean the
 * holder's current embedded context holds.
 */
package com.lordeTia.restart;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class EmbeddedContextBeanProxyFactory<T> implements FactoryBean<T>, BeanNameAware, InitializingBean {

	private EmbeddedContextHolder embeddedContextHolder;
	private String beanName;
	private final Class<?> beanClass;
	private String targetBeanName;

	public EmbeddedContextBeanProxyFactory(Class<?> beanClass) {
		this.beanClass = beanClass;
	}

	@Override
	public T getObject() throws Exception {
		ProxyFactoryBean proxyFactoryBean = new ProxyFactoryBean();
		Class<?>[] interfacesForClass = ClassUtils.getAllInterfacesForClass(getObjectType());
		// With at least one interface the proxy implements all of them and is typed by those
		// interfaces only; with none, a class-based proxy of beanClass is made.
		if (interfacesForClass.length > 0) {
			proxyFactoryBean.setInterfaces(interfacesForClass);
		} else {
			proxyFactoryBean.setTargetClass(getObjectType());
		}
		proxyFactoryBean.setTargetSource(new CustomTargetSource());
		return (T)proxyFactoryBean.getObject();
	}

	@Override
	public Class<?> getObjectType () {
			return beanClass;
	}

	/**
	 * Spring therefore calls getObject once and reuses the proxy; the per-call lookup keeps it
	 * current after the embedded context is recreated.
	 */
	public boolean isSingleton() {
			return true;
	}

	/**
	 * Holder, target name and bean name must all be set by configuration.
	 */
	public void afterPropertiesSet() throws Exception {
			Assert.notNull(beanName, "Bean name must not be null.");
			Assert.notNull(targetBeanName, "Target bean name must not be null.");
			Assert.notNull(embeddedContextHolder, "EmbeddedContextHolder must not be null.");
	}

	private Object getBean() {
		return embeddedContextHolder.getBean(targetBeanName);
	}

	public void setBeanName(String beanName) {
			this.beanName = beanName;
	}

	public void setEmbeddedContextHolder(EmbeddedContextHolder embeddedContextHolder) {
		this.embeddedContextHolder = embeddedContextHolder;
	}

	public void setTargetBeanName(String targetBeanName) {
		this.targetBeanName = targetBeanName;
	}

	private class CustomTargetSource implements TargetSource {

		/**
		 * Not static, so Spring AOP calls getTarget on every invocation instead of keeping one
		 * target; before the holder has tried to create its context the target is null.
		 */
		public boolean isStatic() {
			return false;
		}

		public Class<?> getTargetClass() {
			if (getBean() == null) {
				return null;
			}
			return getBean().getClass();
		}

		public Object getTarget() throws Exception {
			return getBean();
		}
	}
}
