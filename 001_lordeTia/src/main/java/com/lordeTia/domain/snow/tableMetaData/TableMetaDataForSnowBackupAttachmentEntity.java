/*
 * Maps a backup attachment entity onto the table-metadata contract. Identity values come from the
 * wrapped entity, with the prefixed name computed from name and prefix on each request. The column
 * accessors do not touch the entity and return new lists, so code that walks columns for this
 * table does no work.
 */
package com.lordeTia.domain.snow.tableMetaData;

import com.lordeTia.domain.snow.SnowBackupAttachmentEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.snc.AbstractSncObject;

/**
 * This class implements the TableMetaData interface for the SnowBackupAttachmentEntity.
 * All column lists are empty.
 */
public class TableMetaDataForSnowBackupAttachmentEntity implements TableMetaData {

    /**
     * Sole field, set once in the constructor; every identity accessor and getSnowObjectEntity go
     * through it, so it must be set to a real entity.
     */
    private final SnowBackupAttachmentEntity snowBackupAttachmentEntity;

    public TableMetaDataForSnowBackupAttachmentEntity(SnowBackupAttachmentEntity snowBackupAttachmentEntity) {
        this.snowBackupAttachmentEntity = snowBackupAttachmentEntity;
    }

    @Override
    public String getSysId(AbstractSncObject abstractSncObject) {
        return snowBackupAttachmentEntity.getSysId();
    }

    @Override
    public String getName() {
        return snowBackupAttachmentEntity.getName();
    }

    @Override
    public String getPrefix() {
        return snowBackupAttachmentEntity.getPrefix();
    }

    @Override
    public PrefixedTableName getPrefixedName() {
        return new PrefixedTableName(getName(), getPrefix());
    }

    @Override
    public SnowColumnEntityListWrapper getColumnsToSync() {
        return new SnowColumnEntityList();
    }

    @Override
    public SnowColumnEntityListWrapper getColumnsNotToSync() {
        return new SnowColumnEntityList();
    }

    @Override
    public SnowColumnEntityListWrapper getLatestColumns() {
        return new SnowColumnEntityList();
    }

    @Override
    public SnowObjectEntity getSnowObjectEntity() {
        return snowBackupAttachmentEntity;
    }
}
