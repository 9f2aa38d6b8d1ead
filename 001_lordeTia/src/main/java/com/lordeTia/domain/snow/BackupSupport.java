/*
 * Common getters for backup entities: directory, retention period and format.
 */
package com.lordeTia.domain.snow;

public interface BackupSupport {
    String getLocalDir();

    Integer getRetentionPeriod();

    BackupFormat getFormat();
}
