/*
 * Presents an archive attachment entity through the table-metadata contract. Name, prefix and
 * sys_id come straight from the wrapped entity, and the prefixed name is derived from the first
 * two. The three column accessors have no state of their own and hand back new lists.
 */
package com.lordeTia.domain.snow.tableMetaData;

import com.lordeTia.domain.snow.SnowArchiveAttachmentEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.snc.AbstractSncObject;

/**
 * This class implements the TableMetaData interface for the SnowArchiveAttachmentEntity.
 * All column lists are empty.
 */
public class TableMetaDataForSnowArchiveAttachmentEntity implements TableMetaData {

    /**
     * The only state; every accessor except the column ones reads from it, so it must be non-null
     * before any of those calls.
     */
    private final SnowArchiveAttachmentEntity snowEntity;

    public TableMetaDataForSnowArchiveAttachmentEntity(SnowArchiveAttachmentEntity snowEntity) {
        this.snowEntity = snowEntity;
    }

    @Override
    public String getSysId(AbstractSncObject abstractSncObject) {
        return snowEntity.getSysId();
    }

    @Override
    public String getName() {
        return snowEntity.getName();
    }

    @Override
    public String getPrefix() {
        return snowEntity.getPrefix();
    }

    @Override
    public PrefixedTableName getPrefixedName() {
        // Rebuilt on each call from the current name and prefix; results compare by joined string,
        // not identity.
        return new PrefixedTableName(getName(), getPrefix());
    }

    @Override
    public SnowColumnEntityListWrapper getColumnsToSync() {
        // A new list per call, so a caller's edits never reach later calls.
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
        return snowEntity;
    }
}
