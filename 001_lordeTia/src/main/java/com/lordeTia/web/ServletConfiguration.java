/*
 * Declares three web-layer beans: an exception resolver that maps exception types to error views
 * and views to HTTP statuses, a locale resolver that checks the session, then a cookie, then
 * English, and the standard servlet multipart resolver. Exception mappings and status codes are
 * separate Properties keyed by class name and by view name, and the resolver links them through
 * the shared view names.
 */
package com.lordeTia.web;

import com.lordeTia.web.mvc.LordeTiaMappingExceptionResolver;

import java.time.Duration;
import java.util.Locale;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.HttpSessionRequiredException;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The Spring servlet configuration. Manages the global error view resolving.
 */
@Configuration
public class ServletConfiguration {

// **********************************************************************************************
//  METHODS
// **********************************************************************************************

    /**
     * Creates the exception resolver.
     */
    @Bean
    public LordeTiaMappingExceptionResolver exceptionResolver() {
        LordeTiaMappingExceptionResolver resolver = new LordeTiaMappingExceptionResolver();
        resolver.setExceptionMappings(getExceptionMappings());
        // Status codes are keyed by view name: accessDenied gives 403 and notfound gives 404.
        // Views with no entry here, such as httpSessionRequiredException and exception, get the
        // default status set below, 500.
        resolver.setStatusCodes(getStatusCodes());
        resolver.setDefaultErrorView("exception");
        resolver.setDefaultStatusCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
        return resolver;
    }

    /**
     * Gets the exception mappings.
     *
     * @return the exception mappings
     */
    private static Properties getExceptionMappings() {
        Properties exceptionMappings = new Properties();
        exceptionMappings.setProperty(HttpSessionRequiredException.class.getName(), "httpSessionRequiredException");
        exceptionMappings.setProperty(AccessDeniedException.class.getName(), "accessDenied");
        exceptionMappings.setProperty(NoHandlerFoundException.class.getName(), "notfound");
        // The catch-all mapping for Exception sends any exception not listed above to the same
        // view as the default error view.
        exceptionMappings.setProperty(Exception.class.getName(), "exception");
        return exceptionMappings;
    }

    /**
     * Gets the status codes.
     *
     * @return the status codes
     */
    private static Properties getStatusCodes() {
        Properties statusCodes = new Properties();
        statusCodes.setProperty("accessDenied", String.valueOf(HttpStatus.FORBIDDEN.value()));
        statusCodes.setProperty("notfound", String.valueOf(HttpStatus.NOT_FOUND.value()));
        return statusCodes;
    }

    /**
     * Locale resolver that implements a "session & cookie" strategy. Initially looks for the requested locale in the session, then in the Cookie,
     * then falls back to English.
     */
    @Bean
    public LocaleResolver localeResolver() {
        Locale defaultLocale = Locale.forLanguageTag("en");

        CookieLocaleResolver cookieLocaleResolver = new CookieLocaleResolver();
        // The locale cookie lasts a year, so a chosen language survives new sessions.
        cookieLocaleResolver.setCookieMaxAge(Duration.ofDays(365));    // 365 days
        cookieLocaleResolver.setDefaultLocaleFunction(req -> defaultLocale);

        SessionLocaleResolver sessionLocaleResolver = new SessionLocaleResolver();
        sessionLocaleResolver.setLocaleAttributeName("siteLanguage");
        // Session first, then cookie: when the siteLanguage session attribute is absent, the
        // session resolver's default calls the cookie resolver. That resolver returns English when
        // no cookie is present. Example: a new session with a cookie set to de resolves German,
        // and with no cookie it resolves en.
        sessionLocaleResolver.setDefaultLocaleFunction(cookieLocaleResolver::resolveLocale);

        return sessionLocaleResolver;
    }

    /**
     * Creates the {@link MultipartResolver} instance.
     *
     * @return the multipart resolver
     */
    @Bean
    public MultipartResolver multipartResolver() {
        return new StandardServletMultipartResolver();
    }
}
