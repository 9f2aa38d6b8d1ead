/*
 * Computes the state string for the delete-type control from an entity definition type, a view
 * synchronization mode and a backup format. Archive types yield "removed", views and backups
 * delegate to AwfUtils with a computed flag, and every other type yields "enabled". The two
 * shorter overloads both funnel into the three-argument get. The entity overload derives the view
 * mode from the entity's flags and the backup format from the SnowBackupEntity subtype. SyncType
 * bundles the triple as a value object, but get reads only its viewSynchronizationType.
 */
package com.lordeTia.web.synchronization.controllerSupport;

import com.lordeTia.domain.snow.BackupFormat;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.web.AwfUtils;

import java.util.Objects;

public class DeleteTypeState {

    public static String get(SnowObjectEntity snowObjectEntity) {
        // The incremental flag is tested first, so an entity flagged both incremental and full
        // maps to INCREMENTAL; an entity with neither flag leaves the mode null.
        ViewSynchronizationType viewSynchronizationType = null;
        if (snowObjectEntity.isIncrementalView()) {
            viewSynchronizationType = ViewSynchronizationType.INCREMENTAL;
        } else if (snowObjectEntity.isFullLoadViewView()) {
            viewSynchronizationType = ViewSynchronizationType.FULL;
        }
        BackupFormat backupFormat = null;
        if (snowObjectEntity instanceof SnowBackupEntity snowBackupEntity) {
            backupFormat = snowBackupEntity.getFormat();
        }
        return get(snowObjectEntity.getType(), viewSynchronizationType, backupFormat);
    }

    /**
     * With mode and format both null, a VIEW passes false to AwfUtils, while a BACKUP passes true
     * because null is not CSV.
     */
    public static String get(SnowEntityDefinitionType snowEntityDefinitionType) {
        return get(snowEntityDefinitionType, null, null);
    }

    public static String get(SnowEntityDefinitionType snowEntityDefinitionType, ViewSynchronizationType viewSynchronizationType, BackupFormat backupFormat) {
        SyncType syncType = new SyncType(snowEntityDefinitionType, viewSynchronizationType, backupFormat);

        // Archive types return "removed" regardless of the mode and format.
        if (snowEntityDefinitionType == SnowEntityDefinitionType.ARCHIVE || snowEntityDefinitionType == SnowEntityDefinitionType.ARCHIVE_ATTACHMENT) {
            return "removed";
        }
        if (snowEntityDefinitionType == SnowEntityDefinitionType.VIEW) {
            // The flag is true only for a non-null mode other than FULL, so a null mode and FULL
            // both pass false.
            return AwfUtils.getEnabledOrRemovedState(syncType.viewSynchronizationType != null && syncType.viewSynchronizationType != ViewSynchronizationType.FULL);
        }
        if (snowEntityDefinitionType == SnowEntityDefinitionType.BACKUP) {
            // The flag is true for any format except CSV, including a null format.
            return AwfUtils.getEnabledOrRemovedState(backupFormat != BackupFormat.CSV);
        }
        return "enabled";
    }

    /**
     * Holds the three inputs with value equality; equals compares the enum fields by identity and
     * hashCode combines the same three fields, so the two stay consistent.
     */
    private static class SyncType {
        final SnowEntityDefinitionType snowEntityDefinitionType;

        final ViewSynchronizationType viewSynchronizationType;

        final BackupFormat backupFormat;

        public SyncType(SnowEntityDefinitionType snowEntityDefinitionType, ViewSynchronizationType viewSynchronizationType, BackupFormat backupFormat) {
            this.snowEntityDefinitionType = snowEntityDefinitionType;
            this.viewSynchronizationType = viewSynchronizationType;
            this.backupFormat = backupFormat;
        }

        /**
         * Leaves the view mode and backup format null.
         */
        public SyncType(SnowEntityDefinitionType snowEntityDefinitionType) {
            this(snowEntityDefinitionType, null, null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SyncType syncType = (SyncType) o;
            return snowEntityDefinitionType == syncType.snowEntityDefinitionType
                    && viewSynchronizationType == syncType.viewSynchronizationType
                    && backupFormat == syncType.backupFormat;
        }

        @Override
        public int hashCode() {
            return Objects.hash(snowEntityDefinitionType, viewSynchronizationType, backupFormat);
        }
    }

}
