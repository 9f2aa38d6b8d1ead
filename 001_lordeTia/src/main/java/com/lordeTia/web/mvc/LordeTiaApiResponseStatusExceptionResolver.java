package com.lordeTia.web.mvc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.annotation.ResponseStatusExceptionResolver;

/**
 * Response status exception resolver, which applies only to {@code /api/} URLs.
 */
@Component("responseStatusExceptionResolver")
public class LordeTiaApiResponseStatusExceptionResolver extends ResponseStatusExceptionResolver {

	public static final String RESPONSE_STATUS_EXCEPTION_ATTR_NAME = "responseStatusException";

	/**
	 * Ahead of the resolvers of the MVC configuration (order 0), which would answer an API exception first
	 * without handing it to the error endpoint.
	 */
	public LordeTiaApiResponseStatusExceptionResolver() {
		setOrder(Ordered.HIGHEST_PRECEDENCE);
	}

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// Super returns null for non-API URLs, but the attribute check below still runs for every
		// request.
		ModelAndView modelAndView = super.resolveException(request, response, handler, ex);

		// only set 'responseStatusException' request attribute if the ResponseStatus shows that
		// the current HttpServletResponse matches the context of that exception:
		boolean setAttribute = false;
		Exception exceptionToSet = ex;
		ResponseStatus responseStatus = AnnotationUtils.findAnnotation(ex.getClass(), ResponseStatus.class);
		if (responseStatus != null) {
			// Compares the reason phrases of the annotation's status and the current response
			// status. The attribute is set only when the response already carries that status.
			// HttpStatus.valueOf throws for a status code it does not know.
			HttpStatus status = HttpStatus.valueOf(response.getStatus());
			if (ObjectUtils.nullSafeEquals(responseStatus.value().getReasonPhrase(), status.getReasonPhrase())) setAttribute = true;
		}

		if (setAttribute) {
			request.setAttribute(RESPONSE_STATUS_EXCEPTION_ATTR_NAME, exceptionToSet);
		}

		return modelAndView;
	}

	@Override
	protected boolean shouldApplyTo(HttpServletRequest request, Object handler) {
		return request.getRequestURI().startsWith(request.getServletContext().getContextPath() + "/api/");
	}
}
