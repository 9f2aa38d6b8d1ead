/*
 * Maps each entity definition type to the path of its settings page for creating a
 * synchronization.
 */
package com.lordeTia.web.synchronization.controllerSupport.page;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;

import org.springframework.util.Assert;

public final class SyncSettingsPage {

    private SyncSettingsPage () {
    }

    public static String urlFromSnowDefinitionType(SnowEntityDefinitionType entityType) {
        // A null type fails fast with IllegalArgumentException and this message, rather than with
        // a NullPointerException from the switch.
        Assert.notNull(entityType, "Undefined entity type.");
        // There is no default, so the compiler forces a case for each constant; keep these paths
        // aligned with the bulk page mapping.
        return switch (entityType) {
            case TABLE -> "/synchronization/create/settings";
            case VIEW -> "/synchronization/createView/settings";
            case ATTACHMENT -> "/synchronization/createAttachment/settings";
            case BACKUP -> "/synchronization/createBackup/settings";
            case BACKUP_ATTACHMENT -> "/synchronization/createBackupAttachment/settings";
            case ARCHIVE -> "/synchronization/createArchive/settings";
            case ARCHIVE_ATTACHMENT -> "/synchronization/createArchiveAttachment/settings";
        };
    }
}
