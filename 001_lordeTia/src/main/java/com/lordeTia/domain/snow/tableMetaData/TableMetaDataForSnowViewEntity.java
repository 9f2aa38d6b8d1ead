package com.lordeTia.domain.snow.tableMetaData;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.SnowTableEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.View;

/**
 * This class implements the TableMetaData interface for a table that is part of a view.
 * <p>
 * The sys_id is taken from the table of the same name among the tables included in the view.
 */

public class TableMetaDataForSnowViewEntity implements TableMetaData {

    private final SnowTableEntity snowTableEntity;

    public TableMetaDataForSnowViewEntity(SnowTableEntity snowTableEntity) {
        this.snowTableEntity = snowTableEntity;
    }


    /**
     * The argument must be a View, otherwise a ClassCastException is thrown. The included table is
     * looked up by the unprefixed name from getName, not the prefixed one.
     */
    @Override
    public String getSysId(AbstractSncObject sncObject) {
        return ((View) sncObject).getTablesIncluded().getTableByName(this.getName()).getSysId();
    }

    @Override
    public String getName() {
        return snowTableEntity.getName();
    }

    @Override
    public String getPrefix() {
        return snowTableEntity.getPrefix();
    }

    /**
     * Built anew on each call, so compare with equals.
     */
    @Override
    public PrefixedTableName getPrefixedName() {
        return new PrefixedTableName(getName(), getPrefix());
    }

    /**
     * Columns come from the wrapped table entity, while the sys_id comes from the view passed to
     * getSysId.
     */
    @Override
    public SnowColumnEntityListWrapper getColumnsToSync() {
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
