/*
 * Stores an attachment backup: a name, sysId, local directory and retention period. It fills both
 * the attachment and backup roles, but keeps no format, so getFormat always returns null. It has
 * no columns, so column accessors return new empty lists. Metadata is a single backup-attachment
 * entry, and index replication is off.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataForSnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.util.ArrayList;

/**
 * Rows with discriminator "backupAttachment" load as this class.
 */
@Entity(name = "snowBackupAttachment")
@DiscriminatorValue("backupAttachment")
public class SnowBackupAttachmentEntity extends SnowObjectEntity implements AttachmentsSupport, BackupSupport {
    private String localDir;
    private Integer retentionPeriod;

    public SnowBackupAttachmentEntity() {
    }

    /**
     * this() runs the empty no-arg constructor first. The data format is not set, and
     * retentionPeriod may be null because it is a boxed Integer.
     */
    public SnowBackupAttachmentEntity(final String name, final String sysId, final String localDir, final Integer retentionPeriod) {
        this();
        super.setName(name);
        super.setSysId(sysId);
        this.localDir = localDir;
        this.retentionPeriod = retentionPeriod;
    }

    @Transient
    @Override
    public SnowEntityDefinitionType getType() {
        return SnowEntityDefinitionType.BACKUP_ATTACHMENT;
    }

    @Override
    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localDir) {
        this.localDir = localDir;
    }

    @Override
    public Integer getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Integer retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    @Override
    public TableMetaDataList getTablesMetaData() {
        final TableMetaDataList tablesMetaData = TableMetaDataList.createSingleItemList();
        tablesMetaData.add(new TableMetaDataForSnowBackupAttachmentEntity(this));
        return tablesMetaData;
    }

    @Override
    public SnowColumnEntityList getAllColumns() {
        return new SnowColumnEntityList();
    }

    @Override
    public SnowColumnEntityListWrapper getLatestColumns() {
        return new SnowColumnEntityListWrapper(new SnowColumnEntityList());
    }

    @Override
    public SnowColumnEntityListWrapper getExcludedColumns() {
        return new SnowColumnEntityListWrapper(new ArrayList<>(0));
    }

    @Transient
    @Override
    public boolean isSupportsIndexReplication() {
        return false;
    }

    /**
     * Marked transient and fixed at null, so no format column exists for this entity and callers
     * must handle null.
     */
    @Transient
    @Override
    public BackupFormat getFormat() {
        return null;
    }

    /**
     * The text lists only localDir and retentionPeriod.
     */
    @Override
    public String toString() {
        return "SnowBackupEntity{" +
                ", localDir='" + localDir + '\'' +
                ", retentionPeriod=" + retentionPeriod +
                '}';
    }
}
