/*
 * Wraps another servlet filter and forwards init, doFilter and destroy to it with the same
 * arguments. The wrapped filter keeps its own lifecycle while the container registers and calls
 * this type.
 */
package com.lordeTia.security.impl;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

/**
 * Filter that passes every call on to the wrapped filter.
 */
public class DelegatingFilter implements Filter {

    private final Filter filter;

    public DelegatingFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        filter.init(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        filter.doFilter(request, response, chain);
    }

    @Override
    public void destroy() {
        filter.destroy();
    }
}
