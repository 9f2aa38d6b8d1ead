/*
 * Spring's default exception handling, limited to request URIs under the context path plus
 * "/api/".
 */
package com.lordeTia.web.mvc;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.support.DefaultHandlerExceptionResolver;

/**
 * Default handler exception resolver, which applies only to {@code /api/} URLs.
 */
@Component("defaultApiExceptionResolver")
public class LordeTiaApiDefaultExceptionResolver extends DefaultHandlerExceptionResolver {

	@Override
	protected boolean shouldApplyTo(HttpServletRequest request, Object handler) {
		// With context path "/app", "/app/api/users" matches but "/app/apix" does not; a root
		// context gives "/api/".
		return request.getRequestURI().startsWith(request.getServletContext().getContextPath() + "/api/");
	}
}
