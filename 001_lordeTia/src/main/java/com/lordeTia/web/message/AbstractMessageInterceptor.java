package com.lordeTia.web.message;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * {@link HandlerInterceptor}, which is used to edit the view model of already rendered page.
 * There is also abstract method with the same parameters as in {@link HandlerInterceptor#postHandle} one.
 */
public abstract class AbstractMessageInterceptor implements HandlerInterceptor {

	private static final String REDIRECTION_PREFIX	= "redirect:";

	/**
	 * Final so subclasses cannot skip this guard. A null model or a "redirect:" view name means no
	 * page is rendered from this model, so doPostHandle is not called. A null view name still
	 * passes through.
	 */
	@Override
	public final void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView model) throws Exception {
		if (model == null || (model.getViewName() != null && model.getViewName().startsWith(REDIRECTION_PREFIX)))
			return;

		doPostHandle(request, response, handler, model);
	}

	/**
	 * Intercept the current {@code model} and possibly add or change some messages in it.
	 *
	 * @see HandlerInterceptor#postHandle
	 */
	protected abstract void doPostHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView model) throws Exception;
}
