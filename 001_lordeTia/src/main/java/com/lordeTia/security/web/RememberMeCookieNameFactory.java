/*
 * A Spring FactoryBean that builds the remember-me cookie name: "remember-me_" followed by
 * BaseUrlProvider.sanitizePort applied to the lordeTia.port property.
 */
package com.lordeTia.security.web;

import com.lordeTia.util.context.BaseUrlProvider;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Value;

public class RememberMeCookieNameFactory implements FactoryBean<String> {

    /**
     * Spring injects this before it calls getObject; if the property cannot be resolved, the bean
     * fails to be created.
     */
    @Value("${lordeTia.port}")
    private String lordeTiaPort;

    @Override
    public String getObject() throws Exception {
        return "remember-me_" + BaseUrlProvider.sanitizePort(lordeTiaPort);
    }

    @Override
    public Class<?> getObjectType() {
        return String.class;
    }
}
