/*
 * Servlet filter that turns the servlet path into a page identifier, stores it in the "pageId"
 * request attribute, then continues the chain.
 */
package com.lordeTia.web.common;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class PageIdFilter implements Filter {
    private static final String PAGE_ID_PROPERTY = "pageId";

    @Override
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) req;

        request.setAttribute(PAGE_ID_PROPERTY, generatePageIdentifiers(request.getServletPath()));

        chain.doFilter(request, response);
    }


    /**
     * Drops the first slash and replaces each later slash and every dot with "__". For example,
     * "/admin/users.list" becomes "admin__users__list", and "/a/" becomes "a__".
     */
    private String generatePageIdentifiers(String url) {
        final StringBuilder sbPage = new StringBuilder(url.length());
        int slashCounter = 0;//The aim for this variable is to count how many slashes is there
        final StringCharacterIterator iter = new StringCharacterIterator(url);
        // For an empty path, first() returns DONE at once, so the identifier is empty.
        for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
            if (c == '/') {
                slashCounter++;
                if (slashCounter > 1) //do not add underscores for first /
                    sbPage.append("__");
            } else if (c == '.') {
                sbPage.append("__");//similarly convert all dots(.) into __
            } else if (slashCounter < 2) {
                sbPage.append(c);
            } else {
                sbPage.append(c);
            }

        }
        return sbPage.toString();
    }


}
