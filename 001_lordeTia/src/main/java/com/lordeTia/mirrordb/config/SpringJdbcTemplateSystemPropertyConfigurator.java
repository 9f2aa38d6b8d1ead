/*
 * Runs once after injection and changes a JVM-wide system property, so the effect reaches the
 * whole process, not just this context.
 */
package com.lordeTia.mirrordb.config;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Sets the system property "spring.jdbc.getParameterType.ignore" to true if enabled in the configuration.
 */
public class SpringJdbcTemplateSystemPropertyConfigurator {
    private static final String PROPERTY_NAME = "spring.jdbc.getParameterType.ignore";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("${mirror.spring.jdbc.getParameterType.ignore.useProp}")
    private Boolean useSpringProperty;

    @PostConstruct
    public void setSystemProperty() {
        if (useSpringProperty) {
            final String value = Boolean.TRUE.toString();
            logger.info("Setting system property '{}' to '{}'.", PROPERTY_NAME, value);
            System.setProperty(PROPERTY_NAME, value);
        } else {
            logger.info("Not setting system property '{}' because its usage is disabled.", PROPERTY_NAME);
        }
    }
}
