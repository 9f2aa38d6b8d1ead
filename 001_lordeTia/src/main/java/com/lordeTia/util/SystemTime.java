package com.lordeTia.util;

import com.lordeTia.service.LordeTiaException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Utility class to retrieve system time in differents resolutions
 */
@Component
public class SystemTime {

    @Value("${lordeTia.timeProvider}")
    private String type;

    /**
     * Retrieves actual system time in nanoseconds based on configuration property {@code lordeTia.timeProvider}
     * @return actual system time in nanoseconds
     */
    public long getNanos() {
        // Compared ignoring case. Any other value throws on every call, not at startup.
        if ("nano_time".equalsIgnoreCase(type)) {
            return System.nanoTime(); // use high resolution clock
        } else if ("current_time_millis".equalsIgnoreCase(type)) {
            // Keeps millisecond resolution: 1,500 ms gives 1,500,000,000 ns. System.nanoTime() has
            // an arbitrary origin, so values from the two providers cannot be compared.
            return  System.currentTimeMillis() * 1000 * 1000; // convert millis to nanos
        } else {
            throw new LordeTiaException("Invalid configuration. Unknown time provider: " + type);
        }
    }
}
