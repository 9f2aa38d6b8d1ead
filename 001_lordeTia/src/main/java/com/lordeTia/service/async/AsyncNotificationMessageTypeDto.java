/*
 * Severity of a notification message, mapped by constant name to the persistence message type.
 */
package com.lordeTia.service.async;

import java.io.Serializable;

public enum AsyncNotificationMessageTypeDto implements Serializable {
    INFO,
    WARN,
    ERROR,
    SUMMARY
}
