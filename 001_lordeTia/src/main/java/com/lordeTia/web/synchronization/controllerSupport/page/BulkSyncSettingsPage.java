/*
 * Maps an entity definition type to the path of its bulk settings page, which is the
 * SyncSettingsPage path with "/bulk" appended.
 */
package com.lordeTia.web.synchronization.controllerSupport.page;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.util.Assert;

public final class BulkSyncSettingsPage {

    private BulkSyncSettingsPage () {
    }

    public static String urlFromSnowDefinitionType(SnowEntityDefinitionType entityType) {
        // A null type is rejected here with IllegalArgumentException rather than failing inside
        // the switch.
        Assert.notNull(entityType, "Undefined entity type.");
        // With no default branch, the compiler requires a case for every enum constant, so a new
        // entity type must be added here.
        return switch (entityType) {
            case TABLE -> "/synchronization/create/settings/bulk";
            case VIEW -> "/synchronization/createView/settings/bulk";
            case ATTACHMENT -> "/synchronization/createAttachment/settings/bulk";
            case BACKUP -> "/synchronization/createBackup/settings/bulk";
            case BACKUP_ATTACHMENT -> "/synchronization/createBackupAttachment/settings/bulk";
            case ARCHIVE -> "/synchronization/createArchive/settings/bulk";
            case ARCHIVE_ATTACHMENT -> "/synchronization/createArchiveAttachment/settings/bulk";
        };
    }
}
