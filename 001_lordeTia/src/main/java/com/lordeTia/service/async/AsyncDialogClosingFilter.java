/*
 * Deletes all stored async notifications on a request whose LordeTiaAsyncDialogClose parameter
 * equals "true", then passes the request down the filter chain in every case.
 */
package com.lordeTia.service.async;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AsyncDialogClosingFilter implements Filter {

    private static final String PARAM_NAME = "LordeTiaAsyncDialogClose";

    @Autowired
    private AsyncNotificationService asyncNotificationService;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The finally block lets the request reach the rest of the chain even if clearing fails;
        // the clearing exception then propagates after the chain returns.
        try {
            String parameter = request.getParameter(PARAM_NAME);
            // The match is case-sensitive, so "TRUE" or "1" do not clear anything, and a missing
            // parameter gives null, which never matches.
            if (Objects.equals(Boolean.TRUE.toString(), parameter)) {
                asyncNotificationService.removeAllEvents();
            }
        } finally {
            chain.doFilter(request, response);
        }
    }

}
