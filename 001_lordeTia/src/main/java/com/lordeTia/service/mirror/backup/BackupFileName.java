/*
 * Builds and parses backup file names of the form activityLogId_backupType_date.extension, and
 * exposes the activity log id and whether the name marks a full backup.
 */
package com.lordeTia.service.mirror.backup;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.BackupType;
import com.lordeTia.service.mirror.migration.MigrationType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class BackupFileName {
    /**
     * Matches a numeric prefix, an underscore, FULL, an underscore and at least one more
     * character, e.g. 42_FULL_x.zip.
     */
    public static final Pattern FULL_BACKUP_REGEX =
            Pattern.compile("[0-9]+_" +
                    MigrationType.FULL.name() +
                    "_.+");
    public static final String DATE_PATTERN = "yyyy-MM-dd_HH'h'-mm'm'-ss's'";
    public static final String ZIP_FILE_NAME_EXTENSION = "zip";

    private final String name;
    private Long activityLogId;

    public BackupFileName(File file) {
        this(file.getName());
    }

    public BackupFileName(String name) {
        this.name = name;
        // A null name leaves activityLogId null. Otherwise everything before the first underscore
        // must be a number: 42_FULL_x.zip gives 42, while a name with no underscore or a
        // non-numeric prefix makes this constructor throw.
        if (this.name != null) {
            int underscoreIdx = this.name.indexOf('_');
            activityLogId = Long.valueOf(name.substring(0, underscoreIdx));
        }
    }

    public BackupFileName(ActivityLogEntity activityLog,
                          String fileExtension,
                          BackupType backupType) {
        // A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class; it formats
        // in the JVM default time zone.
        String date = new SimpleDateFormat(DATE_PATTERN).format(activityLog.getStartDate());
        this.name = activityLog.getEntityId() + "_" +
                backupType + "_" +
                date + "." +
                fileExtension;

        this.activityLogId = activityLog.getEntityId();
    }

    public static BackupFileName createZipBackupFileName(ActivityLogEntity activityLog,
                                                         BackupType backupType) {
        return new BackupFileName(activityLog, ZIP_FILE_NAME_EXTENSION, backupType);
    }

    public Long getActivityLogId() {
        return activityLogId;
    }

    public boolean isFullBackup() {
        return this.name != null && FULL_BACKUP_REGEX.matcher(this.name).matches();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
