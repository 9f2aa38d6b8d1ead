package com.lordeTia.util.spring.proxy;

import java.util.Arrays;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.factory.BeanFactory;

public class ProxyCreator {

    private final BeanFactory beanFactory;
    private final List<MethodInterceptor> methodInterceptors;

    public ProxyCreator(BeanFactory beanFactory, List<MethodInterceptor> methodInterceptors) {
        this.beanFactory = beanFactory;
        this.methodInterceptors = methodInterceptors;
    }

    /**
     * Creates a Spring's proxy implementation with all registered method interceptors capable of proxying on a behalf of interface class
     *
     * @param interfaceClass                  interface which will be build for requested class
     * @param targetImpl                      target implementation
     * @param additionalMethodInterceptors    any additional method interceptors which will be applied for specific proxy
     * @return instance of this interface class
     */
    @SuppressWarnings("unchecked")
    public <T> T proxy(Class<T> interfaceClass, T targetImpl, MethodInterceptor ... additionalMethodInterceptors) throws ClassNotFoundException {
        final ProxyFactoryBean proxyFactoryBean = new ProxyFactoryBean();
        proxyFactoryBean.setProxyInterfaces(new Class[]{interfaceClass});
        proxyFactoryBean.setFrozen(true);
        proxyFactoryBean.setTarget(targetImpl);
        proxyFactoryBean.setBeanFactory(beanFactory);
        // Shared interceptors are added before the per-call ones, so they run first, outermost
        // around the target.
        this.methodInterceptors.forEach(proxyFactoryBean::addAdvice);

        // Guards against an explicit null array passed for the varargs; no extra interceptors are
        // then added.
        if(additionalMethodInterceptors != null) {
            Arrays.stream(additionalMethodInterceptors)
                    .forEach(proxyFactoryBean::addAdvice);
        }

        // The unchecked cast relies on the proxy being built for exactly interfaceClass.
        return (T)proxyFactoryBean.getObject();
    }
}
