/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.web.mvc;

import jakarta.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

/**
 * Resolves an exception to a view by its class (exception mappings), the view to a status code
 * (status codes), with a default view and status code for the rest; each resolved exception is
 * logged with its stack trace.
 */
public class DefaultMappingExceptionResolver extends SimpleMappingExceptionResolver {

    private static final Logger log = LoggerFactory.getLogger(DefaultMappingExceptionResolver.class);

    @Override
    protected void logException(Exception ex, HttpServletRequest request) {
        log.error(buildLogMessage(ex, request), ex);
    }
}
