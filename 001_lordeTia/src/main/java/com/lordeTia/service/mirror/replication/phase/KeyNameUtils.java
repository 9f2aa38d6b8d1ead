package com.lordeTia.service.mirror.replication.phase;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;

/**
 * Utility methods for the key names.
 */
public class KeyNameUtils {
    
    private KeyNameUtils() {}
    
    /**
     * Returns the non-default key name. The new key name is created by adding phrases
     * that describe the sync mode, source type and dry run mode at the end of the original key name.
     *
     * @param originalKey
     *         The default key name.
     * @param jobData
     *         Information about the current job.
     * @return The new key name.
     */
    public static String createKey(final String originalKey, final MirrorJobData jobData) {
        // Suffix order is fixed: object type, then DiffSync, then DryRun. Example:
        // "running.default", attachments, diff sync, dry run gives
        // "running.defaultAttachmentsDiffSyncDryRun".
        final StringBuilder sb = new StringBuilder(originalKey);
        
        if (jobData.getSncObjectType() == SnowEntityDefinitionType.ATTACHMENT) {
            sb.append("Attachments");

        } else if (jobData.getSncObjectType() == SnowEntityDefinitionType.BACKUP) {
            sb.append("Backups");

        } else if (jobData.getSncObjectType() == SnowEntityDefinitionType.BACKUP_ATTACHMENT) {
            sb.append("BackupAttachments");
        }

        if (jobData.isDifferenceSync()) {
            sb.append("DiffSync");

            // DryRun is added only together with DiffSync.
            if (jobData.getMirrorJobDryRun().isActive()) {
                sb.append("DryRun");
            }
        }
        
        return sb.toString();
    }
    
}
