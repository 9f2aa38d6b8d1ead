package com.lordeTia.web.api.dto;

/**
 * Status of a synchronization over the API: NEW_SYNCHRONIZATION before its first run, otherwise
 * the status of its last run. The names after the first must match ActivityLogStatus, because the
 * converters map them by name.
 */
public enum SynchronizationStatusTypeDto {
    NEW_SYNCHRONIZATION,
    RUNNING,
    SUCCESSFUL,
    FAILED,
    CANCELING,
    CLEANING,
    WARNING
}
