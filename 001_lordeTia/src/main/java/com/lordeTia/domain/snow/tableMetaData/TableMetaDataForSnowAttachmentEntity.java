/*
 * Adapts an attachment entity to the table-metadata contract. The wrapped entity supplies sys_id,
 * name and prefix, and the prefixed name is built from those two on demand. The column accessors
 * ignore the entity entirely and create fresh lists, so nothing is shared between callers.
 */
package com.lordeTia.domain.snow.tableMetaData;

import com.lordeTia.domain.snow.SnowAttachmentEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.snc.AbstractSncObject;

/**
 * This class implements the TableMetaData interface for the SnowAttachmentEntity.
 * All column lists are empty.
 */
public class TableMetaDataForSnowAttachmentEntity implements TableMetaData {
    /**
     * Held for the instance's lifetime; the identity accessors and getSnowObjectEntity read from
     * it, so a null here breaks them on use.
     */
    private final SnowAttachmentEntity snowAttachmentEntity;

    public TableMetaDataForSnowAttachmentEntity(SnowAttachmentEntity snowAttachmentEntity) {
        this.snowAttachmentEntity = snowAttachmentEntity;
    }

    @Override
    public String getSysId(AbstractSncObject abstractSncObject) {
        return snowAttachmentEntity.getSysId();
    }

    @Override
    public String getName() {
        return snowAttachmentEntity.getName();
    }

    @Override
    public String getPrefix() {
        return snowAttachmentEntity.getPrefix();
    }

    @Override
    public PrefixedTableName getPrefixedName() {
        // Each call makes a new instance, e.g. name "att" with prefix "p" yields "p_att"; an empty
        // prefix yields "att".
        return new PrefixedTableName(getName(), getPrefix());
    }

    @Override
    public SnowColumnEntityListWrapper getColumnsToSync() {
        // Fresh and empty on every call, so iterating it runs zero times.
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
        return snowAttachmentEntity;
    }
}
