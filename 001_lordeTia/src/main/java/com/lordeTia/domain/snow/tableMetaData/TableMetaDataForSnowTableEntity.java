/*
 * Adapts any subclass of the abstract table entity to the table-metadata contract. All values,
 * including the three column lists, are read straight from the wrapped entity, and the prefixed
 * name is built from its name and prefix. The sys_id comes from the entity, not from the object
 * passed in.
 */
package com.lordeTia.domain.snow.tableMetaData;

import com.lordeTia.domain.snow.AbstractSnowTableEntity;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.snc.AbstractSncObject;

/**
 * This class contains the TableMetaData for a SnowTableEntity.
 * It is used to access the metadata of a table.
 */
public class TableMetaDataForSnowTableEntity implements TableMetaData {

    /**
     * Typed as the abstract base, so any concrete table entity can be wrapped; all accessors
     * delegate to it.
     */
    private final AbstractSnowTableEntity snowTableEntity;

    public TableMetaDataForSnowTableEntity(AbstractSnowTableEntity snowTableEntity) {
        this.snowTableEntity = snowTableEntity;
    }

    @Override
    public String getSysId(AbstractSncObject sncObject) {
        return snowTableEntity.getSysId();
    }

    @Override
    public String getName() {
        return snowTableEntity.getName();
    }

    @Override
    public PrefixedTableName getPrefixedName() {
        return new PrefixedTableName(getName(), getPrefix());
    }

    @Override
    public String getPrefix() {
        return snowTableEntity.getPrefix();
    }

    @Override
    public SnowColumnEntityListWrapper getColumnsToSync() {
        // Returns the entity's own list rather than a copy, so changes to it affect the entity.
        return snowTableEntity.getColumns();
    }

    @Override
    public SnowColumnEntityListWrapper getColumnsNotToSync() {
        return snowTableEntity.getExcludedColumns();
    }

    @Override
    public SnowColumnEntityListWrapper getLatestColumns() {
        return snowTableEntity.getLatestColumns();
    }

    @Override
    public SnowObjectEntity getSnowObjectEntity() {
        return snowTableEntity;
    }
}
