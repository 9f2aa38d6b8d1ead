/*
 * Progress state of a notification, mapped by constant name to and from the persistence status.
 */
package com.lordeTia.service.async;

import java.io.Serializable;

public enum AsyncNotificationStatusDto implements Serializable {
    RUNNING,
    DONE
}
