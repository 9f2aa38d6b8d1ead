package com.lordeTia.service.synchronization.schemaUpdate;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public interface MultipleTablesColumnsToSyncChangeDetector {

    /**
     * Compares two per-table column entity lists for one task and returns the resulting Changes.
     */
    Changes getChanges(Long synchronizationTaskId, ReferenceFieldType referenceFieldType, SnowColumnEntityListPerTable snowColumnsSysIds, SnowColumnEntityListPerTable newColumnEntities, ChangesDetectorFeatures changesDetectorFeatures, ImmutableSet<String> additionalColumnsToSync);

}
