/*
 * Kinds of message line a job can record, stored by name.
 */
package com.lordeTia.domain.async;

public enum AsyncNotificationMessageType {
    INFO,
    WARN,
    ERROR,
    SUMMARY
}
