package com.lordeTia.service.logging;

import com.lordeTia.domain.synchronization.options.LogLevel;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LogLevelSettings {

    /**
     * All three flags default to false, so a system with none of these properties set resolves to
     * INFO.
     */
    @Value("${lordeTia.activityLog.debugLog:false}")
    private boolean debugEnabled;

    @Value("${lordeTia.activityLog.traceLog:false}")
    private boolean traceEnabled;

    @Value("${lordeTia.activityLog.debugTypeConversion:false}")
    private boolean debugTypeConversion;

    /**
     *  Return log level to be used when logging. This method compares system setting with value specified
     *  in the Synchronization entity. If Synchronization doesn't set Log Level or Log Level is set to "SYSTEM",
     *  the method returns system setting.
     *
     *  If Synchronization has Log Level set, the method returns it without checking system settings.
     *
     * @param syncLogLevel The Log Level as set in the Synchronization entity
     * @return The effective Log Level
     */
    public LogLevel getLogLevel(LogLevel syncLogLevel) {
        if (syncLogLevel != null && syncLogLevel != LogLevel.SYSTEM)
            return syncLogLevel;
        else
            return getSystem();
    }

    private LogLevel getSystem() {
        // Trace wins when both flags are set, because it is checked before debug.
        if (traceEnabled)
            return LogLevel.TRACE;
        else if (debugEnabled)
            return LogLevel.DEBUG;
        else
            return LogLevel.INFO;
    }

    /**
     * This flag is separate from the log level and is not affected by getLogLevel.
     */
    public boolean debugTypeConversionEnabled() {
        return debugTypeConversion;
    }
}
