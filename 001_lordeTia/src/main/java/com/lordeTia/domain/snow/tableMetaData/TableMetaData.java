package com.lordeTia.domain.snow.tableMetaData;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.dto.snc.AbstractSncObject;

/**
 * This interface defines the methods that are needed to get the metadata of a table.
 */

public interface TableMetaData {
    /**
     * @param sncObject in case the sys_id is depending on the object, mostly it is not.
     * @return the sys_id
     */
    String getSysId(AbstractSncObject sncObject);

    /**
     * @return the name of the table
     */
    String getName();

    /**
     * @return the prefix of the table
     */
    String getPrefix();

    /**
     * @return the prefixed name of the table
     */
    PrefixedTableName getPrefixedName();

    /**
     * @return the columns to sync
     */
    SnowColumnEntityListWrapper getColumnsToSync();

    /**
     * @return the columns to exclude from sync
     */
    SnowColumnEntityListWrapper getColumnsNotToSync();

    /**
     * @return the latest columns
     */
    SnowColumnEntityListWrapper getLatestColumns();

    /**
     * @return the SnowObjectEntity
     */
    SnowObjectEntity getSnowObjectEntity();
}
