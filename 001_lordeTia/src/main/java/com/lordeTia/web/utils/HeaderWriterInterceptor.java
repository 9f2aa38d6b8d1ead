/*
 * Spring MVC interceptor that runs after a handler returns and before the view renders. It calls
 * each configured Spring Security HeaderWriter, in list order, on the request and response.
 */
package com.lordeTia.web.utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.List;

import org.springframework.security.web.header.HeaderWriter;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class HeaderWriterInterceptor implements HandlerInterceptor {

    private List<HeaderWriter> headerWriters;

    public HeaderWriterInterceptor(List<HeaderWriter> headerWriters) {
        // A null list is replaced by an empty one, so postHandle can loop without a null check.
        this.headerWriters = headerWriters;
        if (headerWriters == null){
            this.headerWriters = Collections.emptyList();
        }
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        for (HeaderWriter headerWriter : headerWriters) {
            headerWriter.writeHeaders(request, response);
        }
        HandlerInterceptor.super.postHandle(request, response, handler, modelAndView);
    }
}
