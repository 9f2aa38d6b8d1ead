package com.lordeTia.service.mirror.dialect.dataType;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

import java.util.Map;

/**
 * Generates map with column names and whether they are sortable. Unsortable columns have a data type
 * listed in {@link UnsortableDataTypeDefinition}.
 */
public interface SortableColumnsService {

    /**
     * Keys are lower-cased column names. False means the column's mirror type is listed as
     * unsortable.
     */
    Map<String, Boolean> getColumnsSortableMap(SynchronizationEntity sync);

}
