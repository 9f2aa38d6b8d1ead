/*
 * Lifecycle of an asynchronous job, stored by its constant name.
 */
package com.lordeTia.domain.async;

public enum AsyncNotificationStatus {
    RUNNING,
    DONE;
}
