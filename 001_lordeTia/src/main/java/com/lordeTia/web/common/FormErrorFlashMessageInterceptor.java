/*
 * After a POST handler returns a model, adds a single generic form-error message to the message
 * context if any Errors object in the model has errors. A Spring BindingResult is one such object.
 */
package com.lordeTia.web.common;

import com.aspectworks.awf.messages.MessageContextHolder;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class FormErrorFlashMessageInterceptor implements HandlerInterceptor
{
	@Override
    public void postHandle(HttpServletRequest req, HttpServletResponse res, Object handler, ModelAndView model) throws Exception
    {
    	if ("POST".equals(req.getMethod()) && model != null)
    	{
        	for (Object value : model.getModel().values())
        	{
        		// isAssignableFrom also matches implementations such as BindingResult, not only
        		// the Errors type itself.
        		if (value != null && Errors.class.isAssignableFrom(value.getClass()))
        		{
        			Errors errors = (Errors)value;
        			
        			if (errors.hasErrors())
        			{
        				MessageContextHolder.getMessageContext().addError("application.message.formHasError", new Object[0]);
        				// Stops at the first failing form, so the message is added once even when
        				// several forms have errors.
        				break;
        			}
        		}
        	}
    	}
    }
}
