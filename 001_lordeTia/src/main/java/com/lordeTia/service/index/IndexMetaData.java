package com.lordeTia.service.index;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.dto.snc.Indexes;

/**
 * Keeps index information on a column list in step with an Indexes set. Entries are added on one
 * side and removed on the other, and the same column list and Indexes shapes are used for both.
 */
public interface IndexMetaData {

    /**
     * Adds index information on columns.
     *
     * @param columnList column list
     * @param indexes index list
     */
    void addIndexesToColumns(
            SnowColumnEntityListWrapper columnList,
            Indexes indexes
    );

    /**
     * Removes index information from column list.
     *
     * @param columnList column list
     * @param indexes    indexes list
     */
    void removeIndexesFromColumns(
            SnowColumnEntityListWrapper columnList,
            Indexes indexes
    );

}
