/*
 * Modes the monthly and weekly factories use to place fire times.
 */
package com.lordeTia.service.scheduler.triggerFactory;

public enum SchedulerTimeZone {
    UTC_ORIGINAL,
    UTC,
    USER
}
