package com.lordeTia.web.api.dto;

/**
 * Result of a finished run as reported in the history.
 */
public enum SynchronizationHistoryStatusDto {
    SUCCESSFUL,
    FAILED
}
