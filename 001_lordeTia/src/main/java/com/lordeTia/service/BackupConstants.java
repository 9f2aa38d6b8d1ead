/*
 * Name suffixes for backup synchronizations and their attachment synchronizations.
 */
package com.lordeTia.service;

public class BackupConstants {
    public static final String SYNCHRONIZATION_NAME_SUFFIX = "_backup";
    public static final String ATTACHMENTS_SYNC_NAME_SUFFIX = "_attachment_backup";
}
