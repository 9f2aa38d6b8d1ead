package com.lordeTia.web.api;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * Marks the requests of the REST API (web.xml maps it on /api/*) with the request attribute
 * "isApiCall", read by {@link ApiCall}, the error endpoints and the log-in realm filter.
 */
public class ApiCallFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        request.setAttribute("isApiCall", Boolean.TRUE);
        chain.doFilter(request, response);
    }
}
