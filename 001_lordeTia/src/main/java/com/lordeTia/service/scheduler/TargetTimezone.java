/*
 * Two choices of timezone: the user's or the server's.
 */
package com.lordeTia.service.scheduler;

public enum TargetTimezone {
    USER_TIMEZONE,
    SERVER_TIMEZONE
}
