/*
 * Shared log message texts; '{}' marks the SLF4J-style argument placeholder.
 */
package com.lordeTia.ws.impl.common;

public class LogMessages {
    public static final String UNMARSHALLING_START = "Unmarshalling a response. Using {}.";
    public static final String UNMARSHALLING_FINISH = "Unmarshalling finished.";
}
