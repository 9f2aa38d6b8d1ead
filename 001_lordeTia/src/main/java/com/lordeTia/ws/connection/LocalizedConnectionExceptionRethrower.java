/*
 * Turns a failed web service call into one of the application's localized connection exceptions
 * and always throws it. Checks run in order. The original exception's type selects unauthorized,
 * timeout or not found. Next, a missing sys id column or a "Forbidden [403]" message is looked for
 * on the direct cause, then on the exception itself. Otherwise an error code carried by the
 * exception is used, or a generic connection issue with all concatenated messages. Message texts
 * come from the MessageSource in English and fall back to the message key.
 */
package com.lordeTia.ws.connection;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.ws.connection.exception.ConnectionTimeoutException;
import com.lordeTia.ws.connection.exception.NotFoundException;
import com.lordeTia.ws.connection.exception.UnauthorizedException;
import com.lordeTia.ws.connection.exception.WebServiceConnectionException;
import com.lordeTia.ws.exception.SncConnectionTimeoutException;
import com.lordeTia.ws.exception.SncIOException;
import com.lordeTia.ws.exception.SncNotFoundException;
import com.lordeTia.ws.exception.SncUnauthorizedException;
import com.lordeTia.ws.unmarshaller.NoSysIdColumnException;

import java.io.IOException;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

@Component
public class LocalizedConnectionExceptionRethrower {

    @Autowired
    private MessageSource messageSource;

    /**
     * Fixed to English, so messages do not follow any user's locale.
     */
    private final Locale locale = Locale.ENGLISH;

    public void rethrowException(final WebServiceConnectionException originalException) {
        // When a cause exists, the first three branches attach it in place of the wrapper, and the
        // sys id and first 403 checks inspect it.
        Throwable rethrowedException = originalException;
        // Computed up front but used only by the generic fallback at the end.
        String concatenatedMessages = ExceptionUtils.getConcatenatedMessages(originalException);

        if (originalException.getCause() != null) {
            rethrowedException = originalException.getCause();
        }

        if (originalException instanceof UnauthorizedException) {
            throw new SncUnauthorizedException(
                    getLocalizedMessage("error.serviceNow.unauthorized"),
                    ResolvableMessageContext.of("error.serviceNow.unauthorized"),
                    rethrowedException
            );
        } else if (originalException instanceof ConnectionTimeoutException) {
            throw new SncConnectionTimeoutException(
                    getLocalizedMessage("error.serviceNow.connectionTimeout"),
                    ResolvableMessageContext.of("error.serviceNow.connectionTimeout"),
                    rethrowedException
            );
        } else if (originalException instanceof NotFoundException) {
            throw new SncNotFoundException(
                    getLocalizedMessage("error.serviceNow.notFound"),
                    ResolvableMessageContext.of("error.serviceNow.notFound"), rethrowedException);
        } else if (rethrowedException instanceof NoSysIdColumnException) {
            // Unlike the three branches above, this one and the later ones attach the original
            // exception, not its unwrapped cause.
            var ex = new SncIOException(
                    getLocalizedMessage("error.serviceNow.noSysIdColumn"),
                    originalException,
                    ResolvableMessageContext.of("error.serviceNow.noSysIdColumn")
            );

            throw ex;
        } else if (rethrowedException instanceof IOException && rethrowedException.getMessage() != null &&
                ((IOException) rethrowedException).getMessage().contains("Forbidden [403]")) {

            // A 403 is detected only by message text: first on the cause here, then on the
            // original exception in the next branch.
            throw new SncIOException(
                    getLocalizedMessage("error.serviceNow.forbidden"),
                    originalException,
                    ResolvableMessageContext.of("error.serviceNow.forbidden")
            );
        } else if (originalException instanceof com.lordeTia.ws.connection.exception.IOException &&
                originalException.getMessage() != null &&
                ((com.lordeTia.ws.connection.exception.IOException)
                        originalException)
                        .getMessage()
                        .contains("Forbidden [403]")) {
            var ex = new SncIOException(
                    getLocalizedMessage("error.serviceNow.forbidden"),
                    originalException,
                    ResolvableMessageContext.of("error.serviceNow.forbidden")
            );
            throw ex;
        }

        // An error code carried by the exception takes precedence over the generic message; its
        // message key is built from the enum name, as errors.<NAME>.shortDescription.
        if (originalException.getErrorCode().isPresent()) {
            ErrorCode errorCode = originalException.getErrorCode().get();
            throw new SncIOException(
                    errorCode,
                    errorCode.getShortDescription(),
                    originalException,
                    ResolvableMessageContext.of("errors." + errorCode.name() + ".shortDescription")
            );
        } else {
            // Fallback when no earlier check matched; the concatenated messages fill the
            // placeholder of the generic message.
            throw new SncIOException(
                    ErrorCode.SERVICE_NOW_GENERIC_CONNECTION_ISSUE,
                    getLocalizedMessage("error.serviceNow.connectionGenericProblem", concatenatedMessages),
                    originalException,
                    ResolvableMessageContext.of("error.serviceNow.connectionGenericProblem", concatenatedMessages)
            );
        }
    }

    /**
     * A missing key yields the key itself, so the thrown exception always has a message.
     */
    private String getLocalizedMessage(String code, Object... args) {
        try {
            return messageSource.getMessage(code, args, locale);
        } catch (NoSuchMessageException e) {
            return code;
        }
    }
}
