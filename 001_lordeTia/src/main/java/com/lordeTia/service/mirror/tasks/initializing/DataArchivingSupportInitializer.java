package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.Option;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingSupport;

/**
 * Contract for deciding a synchronization's data archiving support. The decision can be made from
 * a whole SynchronizationEntity or from its separate parts: mirror database id, object name, sync
 * type and archive plugin option.
 */
public interface DataArchivingSupportInitializer {

    DataArchivingSupport init(SynchronizationEntity sync);
    DataArchivingSupport init(Long mirrorDbId, String objectName, SnowEntityDefinitionType syncType, Option archivePluginSyncOption);

}
