package com.lordeTia.mirrordb.cloudstorage;

/**
 * Where an uploaded file ended up: its full URL in the storage (used by COPY INTO) and its name
 * relative to the storage root (used to delete it afterwards).
 */
public class UploadResult {

    private final String fileUrl;

    private final String fileName;

    public UploadResult(String fileUrl, String fileName) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return fileUrl;
    }
}
