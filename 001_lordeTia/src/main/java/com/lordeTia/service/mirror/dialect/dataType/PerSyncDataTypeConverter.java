package com.lordeTia.service.mirror.dialect.dataType;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

/**
 * When the functionality of {@link DataTypeConverter} cannot be used, this one can be used.
 * It is {@link DataTypeConverter} extension where user can pass additional info as {@link SynchronizationEntity}.
 */
public interface PerSyncDataTypeConverter {

    /**
     * Same as DataTypeConverter.convert, but the converter options are taken from the given sync
     * instead of fixed defaults.
     */
    MirrorDataType convert(SnowDataType snowDataType, String columnName, String typeMapping, SynchronizationEntity sync);

}
