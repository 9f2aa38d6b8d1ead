/*
 * Persists an attachment synchronization as a name plus a local directory for the files. Because
 * attachments have no columns, every column accessor returns a new empty list. Metadata comes from
 * a single attachment metadata entry, and index replication is disabled.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataForSnowAttachmentEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.util.ArrayList;

/**
 * Rows with discriminator "attachment" load as this class.
 */
@Entity(name = "snowAttachment")
@DiscriminatorValue("attachment")
public class SnowAttachmentEntity extends SnowObjectEntity implements AttachmentsSupport {

    private String localDir;

    public SnowAttachmentEntity() {
    }

    /**
     * The localPath argument is stored in localDir; sysId and data format are left unset.
     */
    public SnowAttachmentEntity(final String name, final String localPath) {
        super.setName(name);
        this.localDir = localPath;
    }

    @Override
    public String getLocalDir() {
        return localDir;
    }

    public void setLocalDir(String localPath) {
        this.localDir = localPath;
    }

    @Transient
    @Override
    public SnowEntityDefinitionType getType() {
        return SnowEntityDefinitionType.ATTACHMENT;
    }

    @Override
    public TableMetaDataList getTablesMetaData() {
        final TableMetaDataList tablesMetaData = TableMetaDataList.createSingleItemList();
        tablesMetaData.add(new TableMetaDataForSnowAttachmentEntity(this));
        return tablesMetaData;
    }

    @Transient
    @Override
    public boolean isSupportsIndexReplication() {
        return false;
    }

    /**
     * Each call builds a new empty list, so nothing added to it is kept.
     */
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
}
