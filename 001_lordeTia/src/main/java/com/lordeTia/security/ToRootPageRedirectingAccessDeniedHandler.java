/*
 * Handles denied access by forwarding the request on the server to "/" within the same request,
 * rather than sending a redirect.
 */
package com.lordeTia.security;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * Access denied handler forwarding the request to the root page.
 */
public class ToRootPageRedirectingAccessDeniedHandler implements AccessDeniedHandler {
	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response,
			AccessDeniedException accessDeniedException) throws IOException, ServletException {
		// The forward fails if the response has already been committed.
		request.getRequestDispatcher("/").forward(request, response);
	}

}
