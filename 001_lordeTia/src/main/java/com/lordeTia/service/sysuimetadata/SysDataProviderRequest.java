package com.lordeTia.service.sysuimetadata;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

/**
 * Information required to procure data viewer Metadata offline in a database, or online via SNC API.
 *
 * Two ways to specify the sought table:
 * 1. Via table name and type;
 * 2. Via sync
 */
public record SysDataProviderRequest(String tableName, SnowEntityDefinitionType type, Long syncId, boolean showAllServiceNowColumns)
{
    /**
     * The request has no sync id here, so consumers must handle a null syncId.
     */
    public static SysDataProviderRequest fromNameAndType(String tableName, SnowEntityDefinitionType type, boolean showAllServiceNowColumns)
    {
        return new SysDataProviderRequest(tableName, type, null, showAllServiceNowColumns);
    }

    public static SysDataProviderRequest fromSync(SynchronizationEntity sync, boolean showAllServiceNowColumns)
    {
        // Name and type are copied from the sync's snow object, so the sync and its snow object
        // must not be null.
        return new SysDataProviderRequest(sync.getSnowObject().getName(), sync.getSnowObject().getType(), sync.getId(), showAllServiceNowColumns);
    }
}
