/*
 * Sets each new HTTP session's inactivity timeout from lordeTia.security.sessionTimeoutInMinutes.
 * Instead of being declared in web configuration, it adds itself to the servlet context when
 * Spring passes it the application context.
 */
package com.lordeTia.context.util;

import com.lordeTia.system.properties.PropertiesAccessor;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.time.Duration;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component
public class LordeTiaSessionListener implements HttpSessionListener, ApplicationContextAware {

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        // Apply the configured session timeout to every new session.
        Integer sessionTimeoutInMinutes = propertiesAccessor.getRequiredProperty("lordeTia.security.sessionTimeoutInMinutes", Integer.class);
        // Converts minutes to the seconds the servlet API expects; for example, 30 gives 1800.
        se.getSession().setMaxInactiveInterval((int)Duration.ofMinutes(sessionTimeoutInMinutes).getSeconds());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // Registers the listener only for a web context that has a servlet context; otherwise no
        // session events reach this listener.
        if (applicationContext instanceof WebApplicationContext) {
            WebApplicationContext webApplicationContext = (WebApplicationContext) applicationContext;
            Optional.ofNullable(webApplicationContext.getServletContext()).ifPresent(servletContext -> {
                servletContext.addListener(this);
            });
        }
    }
}
