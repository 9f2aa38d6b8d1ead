/*
 * Applies logging levels from two comma-separated Spring properties. Each setter replaces one name
 * list in the shared LoggingLevelHolder and then re-applies both lists through the Log4j
 * Configurator. Because the holder keeps its lists between calls, a later call can still find and
 * reset names set by earlier calls.
 */
package com.lordeTia.util.logging;

import com.lordeTia.util.StringUtilsExtension;

import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This component sets and resets logging levels on the passed packages: previously configured names are reset
 * to INFO before the new DEBUG and TRACE names are applied.
 */
@Component
public class LoggingLevelConfiguration {

    private final Logger logger = LoggerFactory.getLogger(LoggingLevelConfiguration.class);

    private final LoggingLevelHolder loggingLevels;

    public LoggingLevelConfiguration(LoggingLevelHolder loggingLevels) {
        this.loggingLevels = loggingLevels;
    }

    /**
     * The empty default yields an empty list. With that value the earlier debug names are only
     * reset, and the trace names are applied again.
     */
    @Value("${lordeTia.logger.serverLog.debugLevel:}")
    public void setDebugNames(String newDebugNames) {
        // For example, with debug names a,b and a new value " b, c", a and b are reset to INFO and
        // the list becomes b,c. Then b and c get DEBUG, and the trace names are reset and applied
        // again.
        configure(() -> {
            loggingLevels.getDebugNames().clear();
            loggingLevels.getDebugNames().addAll(StringUtilsExtension.stringAsListOfTrimmedNonEmptyValues(newDebugNames, ","));
        });
    }

    @Value("${lordeTia.logger.serverLog.traceLevel:}")
    public void setTraceNames(String newTranceNames) {
        configure(() -> {
            loggingLevels.getTraceNames().clear();
            loggingLevels.getTraceNames().addAll(StringUtilsExtension.stringAsListOfTrimmedNonEmptyValues(newTranceNames, ","));
        });
    }

    /**
     * The order matters. Resetting runs before the callback swaps the list, so the old names are
     * still there to be reset. Trace is applied after debug, so a name in both lists ends at
     * TRACE.
     */
    private void configure(Runnable setNewValuesCallback) {
        Stream.of(loggingLevels.getDebugNames(), loggingLevels.getTraceNames()).forEach(this::reset);
        setNewValuesCallback.run();
        configure(loggingLevels.getDebugNames(), Level.DEBUG);
        configure(loggingLevels.getTraceNames(), Level.TRACE);
    }

    private void reset(List<String> names) {
        names.forEach(packageName -> {
            Configurator.setLevel(packageName, Level.INFO);
            logger.info("Resetting logging level for {} to INFO.", packageName);
        });
    }

    private void configure(List<String> names, Level level) {
        names.forEach(name -> {
            Configurator.setLevel(name, level);
            logger.info("Enabled {} level for {}.", level, name);
        });
    }
}
