/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.web.vc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;
import java.util.Locale;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Helpers for the template tags.
 */
public final class TagUtils {

    private TagUtils() {
    }

    /**
     * The message for the key in the request's locale, from the web application context's message
     * source; the key itself when there is no such message or no context.
     */
    public static String findLocalizedMessage(PageContext pageContext, String key, Object[] args) {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        WebApplicationContext context = RequestContextUtils.findWebApplicationContext(request, pageContext.getServletContext());
        if (context == null) {
            return key;
        }
        Locale locale = RequestContextUtils.getLocale(request);
        return context.getMessage(key, args, key, locale);
    }
}
