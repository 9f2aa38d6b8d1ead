package com.lordeTia.service.synchronization.schemaUpdate;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public interface MultipleTablesColumnsToSyncChangeDetector {

    /**
     * Compares two per-table column entity lists for one mirror database and returns the resulting Changes.
     */
    Changes getChanges(Long mirrorDbId, ReferenceFieldType referenceFieldType, SnowColumnEntityListPerTable oldColumns, SnowColumnEntityListPerTable newColumns, ChangesDetectorFeatures changesDetectorFeatures, ImmutableSet<String> tableNamesHierarchy);

}
