package com.lordeTia.domain.snow;

/**
 * File format of a backup; the extension (without the dot) names the file written into the backup
 * zip.
 */
public enum BackupFormat {
    CSV("csv"),
    XML("xml");

    private final String fileExtension;

    BackupFormat(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
