package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public interface MultipleTablesChangeDetector {

    /**
     * Returns column changes per table for the given mirror database, tables and AbstractSncObject.
     */
    ColumnChangesPerTable getChanges(Long mirrorDbId, ReferenceFieldType referenceFieldType, TableMetaDataList columnsInDb, AbstractSncObject sncObject);

}
