package com.lordeTia.service.index;

import com.lordeTia.dto.snc.Indexes;

import java.util.List;

/**
 * Loads index definitions for several tables and prefixes their column names.
 */
public interface RemoteIndexLoader {

    /**
     * Downloads indexes from instance for provided tables.
     *
     * @param tableList    list of tables which indexes to load
     * @param prefix      column name prefix, or null to keep the names
     * @return object with loaded indexes
     */
    Indexes getIndexes(List<String> tableList, String prefix);

}
