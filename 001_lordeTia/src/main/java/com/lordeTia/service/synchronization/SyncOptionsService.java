/*
 * Resolves per-synchronization options against system-wide settings: start offset, boolean
 * options, schema update config and the attachment record directory.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.AutoSchemaUpdate;
import com.lordeTia.domain.synchronization.SyncOptionEntities;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.schemaUpdate.AutoSchemaUpdateConfig;

import java.util.Optional;

public interface SyncOptionsService {
    /**
     * An empty Optional yields the system-wide offset.
     */
    Integer getStartOffset(Optional<Integer> syncValue);

    Boolean getBooleanValue(String key, SyncOptionEntities syncOptions);

    AutoSchemaUpdateConfig getAutoSchemaUpdateConfig(SynchronizationEntity sync);

    AutoSchemaUpdateConfig getAutoSchemaUpdateConfig(AutoSchemaUpdate autoSchemaUpdate, SyncOptionEntities syncOptionEntities, Workflow workflow);

    void initAttachmentRecordDir(Long syncId, String objectNameColumn);
}
