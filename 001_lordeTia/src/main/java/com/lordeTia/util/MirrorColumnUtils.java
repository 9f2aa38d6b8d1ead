package com.lordeTia.util;

import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

/**
 * Builds and adjusts MirrorColumns for a synchronization, including the extra display-value
 * columns derived from reference columns.
 */
public interface MirrorColumnUtils {
    void adjustColumnsForDisplayValues(SynchronizationEntity synchronization, MirrorColumns mirrorColumns);

    /**
     * Changes the data type of each reference column in place to its display-value type.
     */
    void replaceReferenceColumnsDefinition(SynchronizationEntity synchronization, MirrorColumns mirrorColumns);

    /**
     * Creates columns for display value columns
     * @param synchronization env of current sync
     * @param mirrorColumns columns from which new columns will be created - only reference columns are taken in to count
     * @return new instances of MirrorColumns only for display values parameter columns (reference columns)
     */
    MirrorColumns createReferenceDisplayColumns(SynchronizationEntity synchronization, MirrorColumns mirrorColumns);

    void addReferenceDisplayColumns(SynchronizationEntity synchronization, MirrorColumns mirrorColumns);

    /**
     * Turns the given snow columns into MirrorColumns for this synchronization.
     */
    MirrorColumns convertToMirrorColumns(SynchronizationEntity synchronization, SnowColumnEntityListWrapper snowColumns);

    /**
     * @return columns from SnowObjectEntity
     */
    MirrorColumns createMirrorColumnsFromSnowObject(SnowObjectEntity snowObject, ReferenceFieldType referenceFieldType);

    MirrorColumn getMirrorColumnFromSynchronization(SynchronizationEntity synchronization, Long columnId);

    MirrorColumns createMirrorColumns(SynchronizationEntity synchronization);

    MirrorColumnsDiff getColumnsDifferences(String dbTableName, SynchronizationEntity synchronization);

    MirrorColumn getMirrorDeletedOnColumn();
}
