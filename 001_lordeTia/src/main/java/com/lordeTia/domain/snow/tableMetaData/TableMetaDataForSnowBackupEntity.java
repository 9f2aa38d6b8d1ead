package com.lordeTia.domain.snow.tableMetaData;

import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.snc.AbstractSncObject;

/**
 * This class implements the TableMetaData interface for the backup table entity.
 * It is used to access the metadata of the backup table; the sys_id is taken from the given object.
 */

public class TableMetaDataForSnowBackupEntity implements TableMetaData {

    private final SnowBackupEntity snowBackupEntity;

    public TableMetaDataForSnowBackupEntity(SnowBackupEntity snowBackupEntity) {
        this.snowBackupEntity = snowBackupEntity;
    }

    /**
     * Unlike the attachment metadata, the sys_id is read from the passed object, so each record
     * gets its own and a null argument throws a NullPointerException.
     */
    @Override
    public String getSysId(AbstractSncObject sncObject) {
        return sncObject.getSysId();
    }

    @Override
    public String getName() {
        return snowBackupEntity.getName();
    }

    @Override
    public String getPrefix() {
        return snowBackupEntity.getPrefix();
    }

    /**
     * Built anew on each call from the current name and prefix of the entity.
     */
    @Override
    public PrefixedTableName getPrefixedName() {
        return new PrefixedTableName(getName(), getPrefix());
    }

    /**
     * The column lists come straight from the backup entity; this class makes no copy of its own.
     */
    @Override
    public SnowColumnEntityListWrapper getColumnsToSync() {
        return snowBackupEntity.getColumns();
    }

    @Override
    public SnowColumnEntityListWrapper getColumnsNotToSync() {
        return snowBackupEntity.getExcludedColumns();
    }

    @Override
    public SnowColumnEntityListWrapper getLatestColumns() {
        return snowBackupEntity.getLatestColumns();
    }

    @Override
    public SnowObjectEntity getSnowObjectEntity() {
        return snowBackupEntity;
    }
}
