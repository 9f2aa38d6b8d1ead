/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.web.i18n;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Spring's locale change interceptor, telling which requests ask for a locale change.
 */
public class LocaleChangeInterceptor extends org.springframework.web.servlet.i18n.LocaleChangeInterceptor {

    /**
     * True when the request carries the locale parameter with a value and, if HTTP methods are
     * set, uses one of them.
     */
    protected boolean isLocaleRequest(HttpServletRequest request) {
        String value = request.getParameter(getParamName());
        if (value == null || value.isEmpty()) {
            return false;
        }
        String[] methods = getHttpMethods();
        if (methods == null || methods.length == 0) {
            return true;
        }
        for (String method : methods) {
            if (method.equalsIgnoreCase(request.getMethod())) {
                return true;
            }
        }
        return false;
    }
}
