/*
 * Three-way truncation switch returned by StringTruncationConfig.isEnabled.
 */
package com.lordeTia.mirrordb;

public enum TruncationStatus {
    ENABLED,
    ENABLED_ONLY_FOR_HARD_LIMITED_COLUMNS,
    DISABLED
}
