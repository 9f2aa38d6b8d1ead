/*
 * Turns a Spring WS IO exception into a more specific ServiceNow exception by matching keywords in
 * its lowercased message. It always throws. Each exception gets English text from the
 * MessageSource and also carries the message key through ResolvableMessageContext.
 */
package com.lordeTia.ws;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.exception.SncConnectionTimeoutException;
import com.lordeTia.ws.exception.SncIOException;
import com.lordeTia.ws.exception.SncNotFoundException;
import com.lordeTia.ws.exception.SncUnauthorizedException;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.ws.client.WebServiceIOException;

@Component
public class SncExceptionHandler {

    private final MessageSource messageSource;

    @Autowired
    public SncExceptionHandler(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * Never returns normally. The checks run in order and the first match wins; for example, "401
     * Unauthorized" gives SncUnauthorizedException.
     */
    public void rethrowProperException(WebServiceIOException originalException) {
        // Lowercasing lets the keyword checks below ignore case, such as "Unauthorized" or "Timed
        // Out".
        final String lowerCaseMessage = ExceptionUtils.getMessage(originalException).toLowerCase();
        // Holds the messages of the exception chain joined together, used only by the generic
        // fallback.
        final String concatenatedMessages = ExceptionUtils.getConcatenatedMessages(originalException);
        // Exception text is always English whatever the caller's locale, while the key goes along
        // unresolved in the context.
        final Locale locale = Locale.ENGLISH;

        // Both words must appear. "unauthorized" without "401", for instance, falls through to the
        // later checks.
        if (lowerCaseMessage.contains("unauthorized") && lowerCaseMessage.contains("401")) {
            throw new SncUnauthorizedException(messageSource.getMessage("error.serviceNow.unauthorized", null, locale), ResolvableMessageContext.of("error.serviceNow.unauthorized"), originalException);
        } else if (lowerCaseMessage.contains("connect") && lowerCaseMessage.contains("timed out")) {
            throw new SncConnectionTimeoutException(messageSource.getMessage("error.serviceNow.connectionTimeout", null, locale), ResolvableMessageContext.of("error.serviceNow.connectionTimeout"), originalException);
        } else if (lowerCaseMessage.contains("not found") && lowerCaseMessage.contains("404")) {
            throw new SncNotFoundException(messageSource.getMessage("error.serviceNow.notFound", null, locale), ResolvableMessageContext.of("error.serviceNow.notFound"), originalException);
        } else {
            // Fallback for every other message. The joined messages are both the argument of the
            // English text and the argument stored in the context.
            throw new SncIOException(messageSource.getMessage("error.serviceNow.connectionGenericProblem", new Object[] { concatenatedMessages }, locale), originalException, ResolvableMessageContext.of("error.serviceNow.connectionGenericProblem", concatenatedMessages));
        }
    }
}
