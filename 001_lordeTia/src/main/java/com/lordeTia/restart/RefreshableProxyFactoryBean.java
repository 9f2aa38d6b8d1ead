/*
 * Supplies a proxy that stands in for a named bean and looks that bean up in the bean factory on
 * every method call. Callers holding the proxy therefore reach whatever instance currently sits
 * under the name after it is destroyed and recreated. getObject inspects the current bean once to
 * choose a class-based or interface-based proxy, then attaches CustomTargetSource, which does the
 * per-call lookup.
 */
package com.lordeTia.restart;

import com.lordeTia.service.LordeTiaException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.AdvisedSupport;
import org.springframework.aop.framework.AopProxy;
import org.springframework.aop.framework.DefaultAopProxyFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.expression.spel.SpelParseException;
import org.springframework.util.ClassUtils;

class RefreshableProxyFactoryBean<T> implements FactoryBean<T>, BeanFactoryAware {

    private String targetBeanName;

    private BeanFactory beanFactory;

    private final boolean proxyTargetClass;

    public RefreshableProxyFactoryBean(String beanName, BeanFactory beanFactory, boolean proxyTargetClass) {
        this.targetBeanName = beanName;
        this.beanFactory = beanFactory;
        this.proxyTargetClass = proxyTargetClass;
    }

    public T getObject() throws Exception {
        try {
            AdvisedSupport config = new AdvisedSupport();
            // The target is fetched here only to learn which interfaces its class implements; the
            // proxy does not keep this instance.
            final Object bean = beanFactory.getBean(targetBeanName);
            final Class<?> beanClass = bean.getClass();
            final Class<?>[] interfacesForClass = ClassUtils.getAllInterfacesForClass(beanClass);
            // With no interfaces, or when class proxying is requested, the proxy subclasses the
            // bean's type as reported by the factory; otherwise it implements all of the bean's
            // interfaces and can be cast only to those.
            if (interfacesForClass.length == 0 || proxyTargetClass) {
                config.setTargetClass(getObjectType());
                config.setProxyTargetClass(true);
            } else {
                for (Class<?> interfaceForClass : interfacesForClass) {
                    config.addInterface(interfaceForClass);
                }
            }

            config.setTargetSource(new CustomTargetSource());

            DefaultAopProxyFactory proxyFactory = new DefaultAopProxyFactory();
            AopProxy aopProxy = proxyFactory.createAopProxy(config);
            return (T) aopProxy.getProxy();
        } catch (Exception e) {
            // A SpelParseException anywhere in the cause chain is wrapped with an explanatory
            // message; any other exception is rethrown unchanged.
            if (ExceptionUtils.indexOfThrowable(e, SpelParseException.class) > -1) {
                throw new LordeTiaException("Failed to parse SPEL expression. LordeTia converts ${} expressions to #{} SPEL expressions. That's because we need to restart the beans while the application is running. We do not support nested ${} expression. Please check, it that's the problem. " +
                        "If so, you can exclude a bean from 'to SPEL' conversion using PropertiesRegisteringPlaceholderConfigurer. Not all SPEL parse exceptions are our fault. Maybe you written a bad SPEL. Please check.", e);
            }
            throw e;
        }
    }

    public Object getBean() {
        return beanFactory.getBean(targetBeanName);
    }

    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    public void setBeanName(String beanName) {
        this.targetBeanName = beanName;
    }

    public Class<?> getObjectType() {
        return beanFactory.getType(targetBeanName);
    }

    public boolean isSingleton() {
        // The proxy is made once and cached, while the object behind it changes with each
        // recreation.
        return true;
    }


    /**
     * Resolves the target bean from the bean factory on every access, so a recreated bean is picked up.
     */
    private class CustomTargetSource implements TargetSource {

        /**
         * Nothing to release, because the bean factory owns the target's lifecycle.
         */
        public void releaseTarget(Object target) throws Exception {
        }

        public boolean isStatic() {
            // Returning false makes Spring AOP call getTarget on every invocation instead of
            // caching one target.
            return false;
        }

        public Class<?> getTargetClass() {
            // Resolving the bean also recreates it if its singleton was just destroyed.
            return getBean().getClass();
        }

        public Object getTarget() throws Exception {
            return getBean();
        }
    }
}
