/*
 * Servlet filter that stores a CSS class string for the page body in the "bodyClass" request
 * attribute, then continues the chain. The string is "lang_" plus the current locale's language,
 * followed by "section_" plus the first non-empty segment of the servlet path. Each class is
 * followed by a space.
 */
package com.lordeTia.web.common;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.context.i18n.LocaleContextHolder;

public class PageBodyClassFilter implements Filter
{
    private static final String CLASSES_SEPARATOR = " ";
    private static final String SECTION_CLASS_PREFIX = "section_";
    private static final String LANG_CLASS_PREFIX = "lang_";

    private static final String CLASS_PROPERTY = "bodyClass";

    @Override
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        final HttpServletRequest request = (HttpServletRequest) req;

        // The attribute is set before the chain runs, so anything rendered further down can read
        // it.
        request.setAttribute(CLASS_PROPERTY, generatePageBodyClass(request.getServletPath()));

        chain.doFilter(request, response);
    }


    private String generatePageBodyClass(String url)
    {
        // For example, with English as the locale, "/admin/users/edit" splits into "", "admin" and
        // so on, which yields "lang_en section_admin ". A path of "/" yields only "lang_en ".
        final String[] split = url.split("/");
        final StringBuilder sb = new StringBuilder();

        sb.append(LANG_CLASS_PREFIX);
        sb.append( LocaleContextHolder.getLocale().getLanguage() );
        sb.append(CLASSES_SEPARATOR);

        for (String s : split)
        {
            if ((s != null) && (!s.isEmpty()))
            {
                sb.append(SECTION_CLASS_PREFIX);
                sb.append(s);
                sb.append(CLASSES_SEPARATOR);
                // Only the first segment becomes a section class.
                break;
            }
        }

        return sb.toString();
    }
}
