/*
 * Carries one attachment's identifiers, names, and creation and update timestamps as a plain data
 * holder; relatedSyncId is not set by the constructor and stays null until setRelatedSyncId is
 * called.
 */
package com.lordeTia.dto;

import java.sql.Timestamp;

/**
 * Only relatedSyncId, objectName and fileName can change after construction. With no equals or hashCode,
 * instances compare by identity.
 */
public class AttachmentDto {
    private final String sysId;
    private final String tableSysId;
    private Long relatedSyncId;
    private String objectName;
    private String fileName;
    /**
     * Declared with the fully qualified java.sql.Timestamp, which is the same type as the imported
     * Timestamp used below.
     */
    private final java.sql.Timestamp sysCreatedOn;
    private final Timestamp sysUpdatedOn;

    /**
     * Timestamps are stored as given, so later changes to a passed Timestamp object show through
     * the getters.
     */
    public AttachmentDto(String sysId, String tableSysId, String objectName, String fileName,
                         Timestamp sysCreatedOn, Timestamp sysUpdatedOn)
    {
        this.sysId = sysId;
        this.tableSysId = tableSysId;
        this.objectName = objectName;
        this.fileName = fileName;
        this.sysCreatedOn = sysCreatedOn;
        this.sysUpdatedOn = sysUpdatedOn;
    }

    public String getSysId() {
        return sysId;
    }

    public String getTableSysId() {
        return tableSysId;
    }

    public Long getRelatedSyncId() {
        return relatedSyncId;
    }

    public void setRelatedSyncId(Long relatedSyncId) {
        this.relatedSyncId = relatedSyncId;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getFileName() {
        return fileName;
    }

    public java.sql.Timestamp getSysCreatedOn() {
        return sysCreatedOn;
    }

    public Timestamp getSysUpdatedOn() {
        return sysUpdatedOn;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        // The text leaves out relatedSyncId and sysCreatedOn, so two instances differing only in
        // those print the same.
        return "AttachmentDto [sysId=" + sysId + ", tableSysId=" + tableSysId + ", objectName=" + objectName +
                ", fileName=" + fileName + ", sysUpdatedOn=" + sysUpdatedOn + "]";
    }
}
