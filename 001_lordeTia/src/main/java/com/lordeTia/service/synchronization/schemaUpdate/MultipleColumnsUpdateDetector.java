package com.lordeTia.service.synchronization.schemaUpdate;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

public interface MultipleColumnsUpdateDetector {

    /**
     * Computes Updates by comparing oldColumns with newColumns for one synchronization task.
     */
    Updates getUpdates(Long synchronizationTaskId, ReferenceFieldType referenceFieldType, SnowColumnEntityListWrapper newColumns, SnowColumnEntityListWrapper oldColumns, ImmutableSet<String> additionalColumnsToSync);
}
