/*
 * Keeps the mutable debug and trace name lists in one shared component, so the names last applied
 * remain available between setter calls.
 */
package com.lordeTia.util.logging;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LoggingLevelHolder {

    private final List<String> debugNames = new ArrayList<>();
    private final List<String> traceNames = new ArrayList<>();

    public List<String> getDebugNames() {
        return debugNames;
    }

    public List<String> getTraceNames() {
        return traceNames;
    }
}
