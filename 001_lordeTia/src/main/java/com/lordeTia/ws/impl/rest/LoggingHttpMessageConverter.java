package com.lordeTia.ws.impl.rest;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.lang.ExceptionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * Generic HttpMessageConverter that delegates logic to {@code messageConverter} and
 * logs the message body to the log file depending on the status of
 * {@code lordeTia.logger.logRestMessages}.
 * Additionally, it logs the body of messages that failed to convert to the activity log
 * depending on the status of {@code lordeTia.logger.logFailingRestMessagesToActivityLog}.
 */
public class LoggingHttpMessageConverter<T> extends DelegatingHttpMessageConverter<T> {

    /**
     * Logger
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Logs request and responses to log file
     */
    private static final String LOG_REST_MESSAGES_KEY = "lordeTia.logger.logRestMessages";

    /**
     * Logs failing rest messages to an activity log
     */
    private static final String LOG_FAILING_REST_MESSAGES_TO_ACTIVITY_LOG = "lordeTia.logger.logFailingRestMessagesToActivityLog";

    /**
     * Configuration
     */
    private final PropertiesAccessor propertiesAccessor;

    /**
     * Allows us to log messages to an activity log
     */
    private final TaskLogger taskLogger;

    /**
     * Constructor
     *
     * @param delegatingTo a {@link HttpMessageConverter} object that we are delegating our work to
     * @param taskLogger   Allows us to log messages to an activity log
     * @param accessor     Configuration
     */
    public LoggingHttpMessageConverter(HttpMessageConverter<T> delegatingTo, PropertiesAccessor accessor, TaskLogger taskLogger) {
        super(delegatingTo);
        this.propertiesAccessor = accessor;
        this.taskLogger = taskLogger;
    }

    @Override
    public T read(Class<? extends T> aClass, HttpInputMessage httpInputMessage) throws IOException, HttpMessageNotReadableException {
        // Timed in the finally block, so failed conversions are measured too.
        final long start = System.nanoTime();
        try {
            // Now create an input message object that will be used by the delegate
            // The default value doesn't capture the body. In order to be able to do
            // that we need to wrap it with BufferingHttpInputMessage
            HttpInputMessage messageToConvert = httpInputMessage;

            // The body is buffered only when one of the flags is on, since buffering holds the
            // whole response in memory. Otherwise the raw stream goes straight to the delegate.
            if (isLogRestMessages() || isLogFailingRestMessagesToActivityLog()) {
                // wrap the original input message and use it from here onwards
                messageToConvert = new BufferingHttpInputMessage(httpInputMessage);

                // The body is read here even when only failure logging is on. The delegate still
                // gets the full body from the buffered copy.
                String bodyAsString = ((BufferingHttpInputMessage) messageToConvert).getBodyAsString();
                if (isLogRestMessages()) {
                    // log the response body
                    logger.info("Response from REST API: {}", bodyAsString);
                }
            }

            T retVal;
            try {
                logger.debug("Unmarshalling a response. Using {}.", aClass);
                // convert to a POJO
                retVal = super.read(aClass, messageToConvert);
                logger.debug("Unmarshalling finished.");
            } catch (Exception e) {
                if (isLogFailingRestMessagesToActivityLog()) {
                    // Reads the buffered copy again, so the exact body the delegate failed on can
                    // be logged.
                    String bodyAsString = ((BufferingHttpInputMessage) messageToConvert).getBodyAsString();
                    taskLogger.logError("Failed to convert message: %s", bodyAsString, this.getClass());
                }
                // Every failure, including IOException, reaches callers as LordeTiaException
                // with the cause kept.
                throw new LordeTiaException("Failed to process REST API response. " + ExceptionUtils.getMessage(e), e);
            }

            return retVal;
        } finally {
            // Whole microseconds: 1,500,000 ns elapsed gives 1500.
            long duration = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start);
            logger.trace("Unmarshalling duration: {}µs", duration);
        }
    }

    @Override
    public void write(T t, MediaType mediaType, HttpOutputMessage httpOutputMessage) throws IOException, HttpMessageNotWritableException {
        final long start = System.nanoTime();
        try {
            // Now create an output message object that will be used by the delegate
            // The default value doesn't capture the written information. In order to be able to do
            // that we need to wrap it with CapturingHttpOutputMessage
            HttpOutputMessage messageToInvoke = httpOutputMessage;

            // The output is captured only when one of the flags is on. Otherwise the delegate
            // writes directly to the original message.
            if (isLogRestMessages() || isLogFailingRestMessagesToActivityLog()) {
                // wrap the original output message and use it from here onwards
                messageToInvoke = new CapturingHttpOutputMessage(httpOutputMessage);
            }

            try {
                // The capturing stream passes bytes on while keeping a copy, so the request is
                // still sent in full.
                super.write(t, mediaType, messageToInvoke);
            } catch (Exception e) {
                if (isLogFailingRestMessagesToActivityLog()) {
                    // Only the bytes written before the exception are logged, which may be partial
                    // or empty.
                    String message = new String(((CapturingHttpOutputMessage) messageToInvoke).toByteArray(), StandardCharsets.UTF_8);
                    taskLogger.log("Failed to convert message: %s", message, this.getClass());
                }
                throw new LordeTiaException("Failed to process REST API response. " + ExceptionUtils.getMessage(e), e);
            }

            // Logged only after a successful write, so this is the complete request body.
            if (isLogRestMessages()) {
                // log the captured request body
                byte[] bytes = ((CapturingHttpOutputMessage) messageToInvoke).toByteArray();
                String bodyAsString = new String(bytes, StandardCharsets.UTF_8);
                logger.info("Request to REST API: {}", bodyAsString);
            }
        } finally {
            long duration = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start);
            logger.trace("Marshalling duration: {}µs", duration);
        }
    }

    private boolean isLogFailingRestMessagesToActivityLog() {
        // Looked up on every call, and false when the property is missing.
        return propertiesAccessor.getProperty(LOG_FAILING_REST_MESSAGES_TO_ACTIVITY_LOG, Boolean.class, false);
    }

    private boolean isLogRestMessages() {
        return propertiesAccessor.getProperty(LOG_REST_MESSAGES_KEY, Boolean.class, false);
    }

}
