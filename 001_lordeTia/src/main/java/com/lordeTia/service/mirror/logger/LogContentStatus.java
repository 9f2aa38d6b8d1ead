/*
 * Outcome of reading a log; each constant carries a key string under application.activityLog, and
 * getCode returns that key.
 */
package com.lordeTia.service.mirror.logger;

public enum LogContentStatus {
    OK ("application.activityLog.ok"),
    ONLY_PORTION ("application.activityLog.onlyPortion"),
    NOT_FOUND ("application.activityLog.fileNotFound"),
    NOT_READABLE ("application.activityLog.fileNotReadable");

    private final String code;

    LogContentStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
