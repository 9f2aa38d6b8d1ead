package com.lordeTia.web.dataViewer;

import com.aspectworks.awf.messages.MessageContext;
import com.aspectworks.awf.messages.MessageContextHolder;
import com.lordeTia.mirrordb.MirrorDatabaseException;

import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.springframework.dao.DataAccessException;

/**
 * Helper for resilient DataViewer error handling.
 * Provides fallback-based execution helpers that report errors to the UI via
 * {@link MessageContextHolder} and log them instead of propagating the failure.
 *
 * <p>Instances are obtained via {@link #create(Logger)} so that the caller's own
 * {@link Logger} is used for error reporting.
 */
public class DataViewerErrorHelper {
    private static final String ERROR_KEY = "application.dataViewer.metadataLoadingError";
    private static final String FILTER_ERROR_KEY = "application.dataViewer.filterError";

    private final Logger logger;

    private DataViewerErrorHelper(Logger logger) {
        this.logger = logger;
    }

    /**
     * Creates a new instance with the given logger.
     * The logger is used for all error reporting from this helper.
     */
    public static DataViewerErrorHelper create(Logger logger) {
        return new DataViewerErrorHelper(logger);
    }

    /**
     * Runs the given supplier and returns its result. If an exception occurs, logs it
     * and adds an error message to the {@link MessageContextHolder} (at most once),
     * then returns the fallback value.
     */
    public <T> T runWithMetadataErrorFallback(Supplier<T> primary, Supplier<T> fallback) {
        try {
            return primary.get();
        } catch (Exception e) {
            // Every failure is logged, but the message context gets only one metadata-loading
            // error per request context, so repeated failures don't stack duplicate UI messages.
            logAndAddMetadataErrorIfMissing(e);
            // The fallback runs outside the try block, so an exception it throws reaches the
            // caller.
            return fallback.get();
        }
    }

    /**
     * Runs the given supplier and returns its result. If a database or mirror-database
     * exception occurs, logs it as a warning, adds a user-facing
     * {@link MessageContextHolder} error, and returns the fallback.
     */
    public <T> T runWithFilterErrorFallback(Supplier<T> action, Supplier<T> fallback) {
        try {
            return action.get();
        } catch (DataAccessException | MirrorDatabaseException e) {
            logger.warn("Data Viewer query failed: {}", e.getMessage(), e);
            MessageContextHolder.getMessageContext()
                    .addError(FILTER_ERROR_KEY);
            return fallback.get();
        }
    }

    /**
     * Logs the exception and adds a metadata-loading error message to the message context
     * if one hasn't already been added.
     */
    private void logAndAddMetadataErrorIfMissing(Exception e) {
        MessageContext messageContext = MessageContextHolder.getMessageContext();
        // Deduplication compares only the key, so a later failure's exception text is never shown
        // once the first one is in.
        if (!hasMetadataLoadingError(messageContext)) {
            messageContext.addError(ERROR_KEY, e.getMessage());
        }
        logger.warn("Failed to load metadata in Data Viewer: {}", e.getMessage(), e);
    }

    private boolean hasMetadataLoadingError(MessageContext messageContext) {
        return messageContext.getErrors()
                .stream()
                .anyMatch(error -> Objects.equals(ERROR_KEY, error.getKey()));
    }
}
