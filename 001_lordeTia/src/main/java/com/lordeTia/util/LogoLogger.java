/*
 * Writes a multi-line ASCII banner to the log at info level, with an optional version line at the
 * end.
 */
package com.lordeTia.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoLogger {
    /**
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public void logLogo() {
        logLogo(null);
    }

    public void logLogo(String version) {
        // A null version leaves the last banner line empty; any other value is labelled "Version:
        // ".
        if (version == null) {
            version = "";
        } else {
            version = "Version: " + version;
        }

        // The banner is passed as the argument of a "{}" placeholder, so braces or backslashes
        // inside it are not read as format markers.
        logger.info("{}", "\n\n" +
                "   _____                              __  __   _                                        \n" +
                "  / ____|                            |  \\/  | (_)                                      \n" +
                " | (___    _ __     ___   __      __ | \\  / |  _   _ __   _ __    ___    _ __          \n" +
                "  \\___ \\  | '_ \\   / _ \\  \\ \\ /\\ / / | |\\/| | | | | '__| | '__|  / _ \\  | '__| \n" +
                "  ____) | | | | | | (_) |  \\ V  V /  | |  | | | | | |    | |    | (_) | | |            \n" +
                " |_____/  |_| |_|  \\___/    \\_/\\_/   |_|  |_| |_| |_|    |_|     \\___/  |_|         \n" +
                " ______________________________________________________________________________         \n" +
                "              LordeTia - Data Replication Tool for ServiceNow                         \n" +
                " ______________________________________________________________________________         \n " + version + "                                                                        \n");
    }
}
