/*
 * Builds Spring ProxyFactoryBean instances whose calls pass through the interceptor bean named
 * MirrorDaoDurationLogger.BEAN_NAME. The proxy can wrap a target object, expose given interfaces,
 * or both. The interceptor is resolved by bean name, so it needs a bean factory that defines it.
 */
package com.lordeTia.mirrordb.metrics;

import com.lordeTia.service.LordeTiaException;

import java.util.List;

import org.springframework.aop.framework.ProxyFactoryBean;

public class DurationLoggerFactoryBean {

    public static ProxyFactoryBean create(Class<?> interfaceClass) {
        // Proxies the interface without any target object.
        return create(null, List.of(interfaceClass));
    }

    public static ProxyFactoryBean create(Object targetObject) {
        // With no interfaces given, ProxyFactoryBean decides what to proxy from the target itself.
        return create(targetObject, List.of());
    }

    public static ProxyFactoryBean create(Object targetObject,
                                          List<Class<?>> proxyInterfaces
    ) {
        var proxy = new ProxyFactoryBean();
        if (targetObject != null) {
            proxy.setTarget(targetObject);
        }
        // setProxyInterfaces declares ClassNotFoundException, so any failure here is rethrown as
        // LordeTiaException.
        try {
            if (!proxyInterfaces.isEmpty()) {
                proxy.setProxyInterfaces(proxyInterfaces.toArray(new Class[0]));
            }
        } catch (Exception e) {
            throw new LordeTiaException("Failed to proxy a bean.", e);
        }
        proxy.setInterceptorNames(MirrorDaoDurationLogger.BEAN_NAME);
        return proxy;
    }
}
