/*
 * Answers error forwards with an HTML view, or with an ErrorDto body when the isApiCall request
 * attribute is true. handleRestException picks the DTO message in this order: an explicit message,
 * then a LordeTiaException message, then the reason phrase of the response's current status. It
 * also switches the status to 429 for the TOO_MANY_AUTH_REQUESTS code. getException finds the
 * exception in the standard servlet error attribute or in a responseStatusException attribute.
 * Non-API requests to /exception are passed to the injected HandlerExceptionResolver.
 */
package com.lordeTia.web;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.web.api.dto.ErrorDto;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ErrorsController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private HandlerExceptionResolver exceptionResolver;

    @Autowired
    private MessageSource messageSource;

    @RequestMapping("/generalException")
    @ResponseBody
    public Object generalException(HttpServletRequest request, HttpServletResponse response, Model model) {
        if (isApiCall(request)) {
            return handleRestException(request, response);
        } else {
            return new ModelAndView("exception");
        }
    }

    /**
     * No API branch here: API callers also get this view name.
     */
    @RequestMapping("/httpSessionRequiredException")
    public String sessionFailed() {
        return "httpSessionRequiredException";
    }

    @RequestMapping("/exception")
    @ResponseBody
    public Object restException(HttpServletRequest request, HttpServletResponse response, Model model) {
        if (isApiCall(request)) {
            return handleRestException(request, response);
        } else {
            model.addAttribute("test", "test");
            //obtain and process the exception
            final Exception exception = (Exception) request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
            return exceptionResolver.resolveException(request, response, model, exception);
        }
    }

    @RequestMapping("/notfound")
    @ResponseBody
    public Object notFound(HttpServletRequest request, HttpServletResponse response) {
        if (isApiCall(request)) {
            // The fixed text overrides any exception message, because handleRestException checks
            // the explicit message first.
            return handleRestException(request, response, "Entity not found.");
        } else {
            return new ModelAndView("notfound");
        }
    }

    @RequestMapping("/accessDenied")
    @ResponseBody
    public Object accessDenied(HttpServletRequest request, HttpServletResponse response) {
        if (isApiCall(request)) {
            return handleRestException(request, response);
        } else {
            return new ModelAndView("accessDenied");
        }
    }

    private Object handleRestException(HttpServletRequest request, HttpServletResponse response) {
        return handleRestException(request, response, null);
    }

    private Object handleRestException(HttpServletRequest request, HttpServletResponse response, String message) {
        request.getAttribute("responseStatusException");

        final Throwable ex = getException(request);
        // Only a LordeTiaException whose optional error code is TOO_MANY_AUTH_REQUESTS sets 429;
        // an empty code maps to false. The status is set before the fallback below, so a 429 with
        // no other message yields "Too Many Requests".
        if (ex instanceof LordeTiaException && Boolean.TRUE.equals(((LordeTiaException) ex).getErrorCode().map(it -> it == ErrorCode.TOO_MANY_AUTH_REQUESTS).orElse(false))) {
            response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
        }

        final ErrorDto errorApi = new ErrorDto();

        if (message != null) {
            //404 from controller
            errorApi.setMessage(message);
        } else {
            String exceptionMessage = getExceptionMessage(request);

            if (exceptionMessage != null) {
                //exception was thrown in the controller
                errorApi.setMessage(exceptionMessage);
            } else {
                //use HTTP Status code, if exception missing or it generated the default message
                final HttpStatus status = HttpStatus.valueOf(response.getStatus());
                // HttpStatus.valueOf throws for a status code not defined in the enum, so this
                // fallback needs a standard status on the response.
                errorApi.setMessage(status.getReasonPhrase());
            }
        }

        return errorApi;
    }

    /**
     * Only LordeTiaException yields a message: its raw message first, otherwise its first code
     * localized. Every other exception gives null.
     */
    private String getExceptionMessage(HttpServletRequest request) {
        final Throwable e = getException(request);

        if (e instanceof LordeTiaException) {
            final LordeTiaException sme = (LordeTiaException) e;

            if (sme.getMessage() != null) {
                return sme.getMessage();
            } else if (sme.isLocalizable()) {
                // Only the first code is looked up. With a null default message, Spring's
                // getMessage returns null when no message is found, and that null flows back so
                // the status reason phrase is used instead.
                final String code = sme.getCodes()[0];
                try {
                    final String message = messageSource.getMessage(code, sme.getArguments(), null, LocaleContextHolder.getLocale());
                    if (message == null)
                        return null;
                    return message;
                } catch (Exception ex) {
                    logger.info("Failed to localize the exception.", ex);
                    // On a lookup failure the raw code is returned, followed by the arguments
                    // joined with ", " in parentheses when there are any.
                    StringBuilder message = new StringBuilder(code);
                    if (sme.getArguments() != null && sme.getArguments().length > 0) {
                        message.append("(");
                        message.append(StringUtilsExtension.join(Arrays.asList(sme.getArguments()), ", "));
                        message.append(")");
                    }
                    return message.toString();
                }
            }
        }

        return null;
    }

    /**
     * Prefers the standard servlet error exception and only then the responseStatusException
     * attribute. A ServletException with a cause is unwrapped one level, so the LordeTiaException
     * checks see the cause.
     */
    private Throwable getException(HttpServletRequest request) {
        Exception e = (Exception) request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);

        if (e == null) {
            e = (Exception) request.getAttribute("responseStatusException");
        }

        if (e instanceof ServletException && e.getCause() != null) {
            return e.getCause();
        } else {
            return e;
        }
    }

    /**
     * A missing attribute counts as false, so requests never marked as API calls get the HTML
     * views.
     */
    private boolean isApiCall(HttpServletRequest request) {
        Boolean isApiCall = (Boolean) request.getAttribute("isApiCall");
        if (isApiCall == null)
            isApiCall = false;
        return isApiCall;
    }
}
