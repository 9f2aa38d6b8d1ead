/*
 * Builds the TargetStorage for a synchronization from its entity, its view DTO, or its definition
 * type, local directory and mirror file-system id.
 */
package com.lordeTia.service.mirror.storage;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.SynchronizationViewDto;

public interface TargetStorageFactory {

    TargetStorage create(SynchronizationEntity sync);

    TargetStorage create(SynchronizationViewDto sync);

    TargetStorage create(SnowEntityDefinitionType type, String localDir, Long mirrorFsId);
}
