/*
 * Declares how index changes per table are computed, either from table metadata together with an
 * AbstractSncObject or from old and new column lists.
 */
package com.lordeTia.service.synchronization.schemaUpdate;

import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.dto.snc.AbstractSncObject;

public interface IndexChangeDetector {

    IndexChangesPerTable getChanges(TableMetaDataList tableMetaDataList, AbstractSncObject sncObject, ChangesDetectorFeatures changesDetectorFeatures);

    IndexChangesPerTable getChanges(SnowColumnEntityListPerTable oldColumns, SnowColumnEntityListPerTable newColumns, ChangesDetectorFeatures changesDetectorFeatures);
}
