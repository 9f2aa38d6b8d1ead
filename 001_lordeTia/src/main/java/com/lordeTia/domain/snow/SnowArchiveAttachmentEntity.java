/*
 * A persisted object entity that stores only a name and a local directory for archived
 * attachments. It has no columns, so every column accessor hands back a new empty list. Its
 * metadata comes from a single archive-attachment metadata entry, and index replication is turned
 * off.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataForSnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.util.ArrayList;

/**
 * The discriminator value "archiveAttachment" marks this entity's rows within the object-entity
 * hierarchy.
 */
@Entity(name = "snowArchiveAttachment")
@DiscriminatorValue("archiveAttachment")
public class SnowArchiveAttachmentEntity extends SnowObjectEntity implements AttachmentsSupport {
    private String localDir;

    public SnowArchiveAttachmentEntity() {
    }

    /**
     * The constructor sets only the name and directory; sysId and data format stay unset.
     */
    public SnowArchiveAttachmentEntity(final String name, final String localPath) {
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
        return SnowEntityDefinitionType.ARCHIVE_ATTACHMENT;
    }

    @Override
    public TableMetaDataList getTablesMetaData() {
        final TableMetaDataList tablesMetaData = TableMetaDataList.createSingleItemList();
        tablesMetaData.add(new TableMetaDataForSnowArchiveAttachmentEntity(this));
        return tablesMetaData;
    }

    @Transient
    @Override
    public boolean isSupportsIndexReplication() {
        return false;
    }

    /**
     * These lists are created fresh on each call, so changes to them are never stored on the
     * entity.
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
