package com.lordeTia.service.index;

import com.lordeTia.dto.snc.Indexes;

import java.util.List;

/**
 * Loads index definitions for several tables from one instance URL in a single call.
 */
public interface RemoteIndexLoader {

    /**
     * Downloads indexes from instance for provided tables.
     *
     * @param tableList    list of tables which indexes to load
     * @param instanceUrl instance URL
     * @return object with loaded indexes
     */
    Indexes getIndexes(List<String> tableList, String instanceUrl);

}
