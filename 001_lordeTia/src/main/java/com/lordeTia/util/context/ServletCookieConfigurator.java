/*
 * Customizes the servlet session cookie for a web application context. It names the cookie
 * JSESSIONID or JSESSIONID_<port> from lordeTia.port, and sets its SameSite attribute from
 * lordeTia.scheme and lordeTia.security.sessionCookie.sameSite. Non-web contexts, and web contexts
 * without a ServletContext, are left unchanged. The call must come before the ServletContext
 * finishes initializing, because SessionCookieConfig setters throw IllegalStateException after
 * that.
 */
package com.lordeTia.util.context;

import com.lordeTia.util.collections.CollectionUtils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.SessionCookieConfig;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.web.context.ConfigurableWebApplicationContext;

public class ServletCookieConfigurator {

    private static final Logger logger = LoggerFactory.getLogger(ServletCookieConfigurator.class);
    private static final String DEFAULT_SESSION_COOKIE_NAME = "JSESSIONID";

    private ServletCookieConfigurator() {
        // no instantiation
    }

    public static void configure(ConfigurableApplicationContext applicationContext, Environment environment) {

        if (applicationContext instanceof ConfigurableWebApplicationContext) {
            ConfigurableWebApplicationContext webApplicationContext = (ConfigurableWebApplicationContext) applicationContext;
            ServletContext servletContext = webApplicationContext.getServletContext();

            if (servletContext == null) {
                logger.info("ServletContext is not available! Cannot set a custom session cookie name.");
                return;
            }

            SessionCookieConfig sessionCookieConfig = servletContext.getSessionCookieConfig();
            // The cookie name includes the port, so port " 8080 " gives "JSESSIONID_8080".
            // Browsers do not separate cookies by port, so instances on one host get distinct
            // session cookies this way.
            sessionCookieConfig.setName(getSessionCookieName(getLordeTiaPort(environment)));

            String scheme = environment.getProperty("lordeTia.scheme");

            // For scheme "http", after trimming and ignoring case, SameSite is set to an empty
            // string. Any other or absent scheme uses the configured value.
            if (scheme != null && scheme.trim().equalsIgnoreCase("http")) {
                sessionCookieConfig.setAttribute("SameSite", "");
            } else {
                sessionCookieConfig.setAttribute("SameSite", getSameSiteAttributeValue(environment));
            }
        }
    }

    private static String getLordeTiaPort(Environment environment) {
        // Defaults to an empty string, so trim never sees null. An empty port then gives the plain
        // default cookie name.
        return environment.getProperty("lordeTia.port", "").trim();
    }

    private static String getSessionCookieName(String port) {
        if (port == null || port.isEmpty()) {
            return DEFAULT_SESSION_COOKIE_NAME;
        }

        return DEFAULT_SESSION_COOKIE_NAME + "_" + port;
    }

    private static String getSameSiteAttributeValue(Environment environment) {
        String defaultValue = "None";
        String value = environment.getProperty("lordeTia.security.sessionCookie.sameSite", defaultValue);
        Set<String> allowedValues = Set.of("Strict", "Lax", "None");

        // Values are accepted regardless of case. An empty or unknown value falls back to "None".
        if (value.isEmpty() || !CollectionUtils.containsIgnoringCase(allowedValues, value)) {
            value = defaultValue;
        }

        // Normalized to one leading capital, so "lax" or "LAX" both become "Lax".
        return StringUtils.capitalize(value.toLowerCase());
    }
}
