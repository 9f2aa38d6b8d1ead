package com.lordeTia.service.synchronization.schemaUpdate;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public interface MultipleColumnsUpdateDetector {

    /**
     * Computes Updates by comparing oldColumns with newColumns for one mirror database.
     */
    Updates getUpdates(Long mirrorDbId, ReferenceFieldType referenceFieldType, SnowColumnEntityListWrapper oldColumns, SnowColumnEntityListWrapper newColumns, ImmutableSet<String> tableNamesHierarchy);
}
