/*
 * Holds the one SLF4J logger that the plugin service and the uploader job log through.
 */
package com.lordeTia.service.sncPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LordeTiaMonitor {

    public static final Logger logger = LoggerFactory.getLogger(LordeTiaMonitor.class);

    public static Logger getLogger() {
        return logger;
    }
}
