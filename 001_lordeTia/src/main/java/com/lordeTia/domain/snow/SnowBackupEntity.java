/*
 * Stores a table backup: a name, sysId, local directory, retention period and backup format. Its
 * columns come from the parent's stored columns, and its metadata is a single backup entry. Index
 * replication is off.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataForSnowBackupEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Transient;

/**
 * Rows with discriminator "backup" load as this class.
 */
@Entity(name = "snowBackup")
@DiscriminatorValue("backup")
public class SnowBackupEntity extends SnowObjectEntity implements BackupSupport {
    private String localDir;
    private Integer retentionPeriod;
    /**
     * The format is persisted as its constant name, so renaming a BackupFormat constant orphans
     * stored values.
     */
    @Enumerated(EnumType.STRING)
    private BackupFormat format;

    public SnowBackupEntity() {
    }

    /**
     * The format is not a constructor argument and stays null until setFormat is called.
     */
    public SnowBackupEntity(final String name, final String sysId, final String localDir, final Integer retentionPeriod) {
        super.setName(name);
        super.setSysId(sysId);
        this.localDir = localDir;
        this.retentionPeriod = retentionPeriod;
    }

    @Transient
    @Override
    public SnowEntityDefinitionType getType() {
        return SnowEntityDefinitionType.BACKUP;
    }

    /**
     * Wraps the stored columns in a new list on each call; marked transient so it is not mapped as
     * a property.
     */
    @Transient
    @Override
    public SnowColumnEntityList getAllColumns() {
        return new SnowColumnEntityList(getColumns());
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
    public BackupFormat getFormat() {
        return format;
    }

    public void setFormat(BackupFormat format) {
        this.format = format;
    }

    @Override
    public TableMetaDataList getTablesMetaData() {
        final TableMetaDataList tablesMetaData = TableMetaDataList.createSingleItemList();
        tablesMetaData.add(new TableMetaDataForSnowBackupEntity(this));
        return tablesMetaData;
    }

    @Transient
    @Override
    public boolean isSupportsIndexReplication() {
        return false;
    }

    /**
     * The text covers directory, retention period and format, but not the name or sysId.
     */
    @Override
    public String toString() {
        return "SnowBackupEntity{" +
                ", localDir='" + localDir + '\'' +
                ", retentionPeriod=" + retentionPeriod +
                ", format=" + format +
                '}';
    }
}
